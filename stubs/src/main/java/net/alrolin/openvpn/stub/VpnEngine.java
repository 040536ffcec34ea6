/*
 * Stand-in for the OpenVPN engine and the phone's tunnel device, which can't run here.
 * It makes no tunnel: connect() only reads the profile's first "remote HOST PORT" line
 * and reports HOST:PORT as the connected server (null: not connected).
 */
package net.alrolin.openvpn.stub;

public class VpnEngine {
	public String connect(String profile, String username, String password) {
		for (String line : profile.split("\n")) {
			String[] words = line.trim().split("\\s+");
			if (words.length >= 3 && words[0].equals("remote")) {
				return words[1] + ":" + words[2];
			}
		}
		return null;
	}

	public void disconnect() {
		// no tunnel to close
	}
}
