// Brings up the stand-in servers of stubs/server on 127.0.0.1, once for this process, and points
// the app's settings at them (see each server). The example and the tests start here.
package server;

public final class StandIns {
	private StandIns() {
	}

	public static void start() {
		try {
			CalrinexApiServer.start();
			TwitterServer.start();
			HouseAdServer.start();
			AppServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
