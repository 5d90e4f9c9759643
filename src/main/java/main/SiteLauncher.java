/*
 * A thread that asks the platform to open a web page, ignoring any failure.
 */
package main;

final class SiteLauncher extends Thread {

	SiteLauncher(huluwa midlet) {
	}

	public final void run() {
		try {
			huluwa.instance.platformRequest("http://3g.portal.example");
		} catch (Exception exception) {
		}
	}
}
