// Starts the stand-in servers and the stand-in LAN device that replace what can't be had here
// (GVAP servers, the cloud, statistics and coordinate servers, a camera on the LAN).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;

public class StandIns {
	private static HttpServer http80;

	/** One HTTP server on port 80, shared by the stand-ins whose host names the code calls on port 80. */
	public static synchronized HttpServer http80() {
		if (http80 == null) {
			try {
				http80 = HttpServer.create(new InetSocketAddress(80), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			http80.start();
		}
		return http80;
	}

	public static synchronized void startAll() {
		GvapStandIn.start();
		LanDeviceStandIn.start();
		CloudStandIn.start();
		StatsStandIn.start();
	}

	public static void main(String[] args) throws InterruptedException {
		startAll();
		System.out.println("stand-ins running; Ctrl-C stops them");
		Thread.currentThread().join();
	}
}
