/*
 * Checks two static helpers of LibraryApp. isSameDvr matches DVRs by address, ignoring case, and
 * port, or by Vigil Connect alias, ignoring case. isOldVersion compares dotted version strings
 * number by number against a required version, and treats an unreadable version as old.
 */
package com.evvavio.library.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvavio.library.structure.VigilDvr;

import org.junit.Test;

/**
 * Which two DVRs are the same server, and which server versions are too old for a feature.
 */
public class LibraryAppTest {

	private static VigilDvr byAddress(String ip, String port) {
		VigilDvr dvr = new VigilDvr();
		dvr.setIP(ip);
		dvr.setPort(port);
		return dvr;
	}

	private static VigilDvr byAlias(String alias) {
		VigilDvr dvr = new VigilDvr();
		dvr.setIsVigilConnect(true);
		dvr.setAlias(alias);
		return dvr;
	}

	@Test
	public void aDvrIsKnownByItsAddressAndPortOrByItsVigilConnectAlias() {
		assertTrue(LibraryApp.isSameDvr(byAddress("192.168.1.20", "80"), byAddress("192.168.1.20", "80")));
		assertTrue(LibraryApp.isSameDvr(byAddress("Lobby.example", "80"), byAddress("lobby.example", "80")));
		assertFalse(LibraryApp.isSameDvr(byAddress("192.168.1.20", "80"), byAddress("192.168.1.20", "8080")));
		assertFalse(LibraryApp.isSameDvr(byAddress("192.168.1.20", "80"), byAddress("192.168.1.21", "80")));

		assertTrue(LibraryApp.isSameDvr(byAlias("Front-Door"), byAlias("front-door")));
		assertFalse(LibraryApp.isSameDvr(byAlias("front-door"), byAlias("back-door")));
		VigilDvr aliasWithAddress = byAlias("front-door");
		aliasWithAddress.setIP("192.168.1.20");
		aliasWithAddress.setPort("80");
		// A Vigil Connect DVR is matched by its alias alone, so the same address and port do not
		// make it equal to a plain DVR.
		assertFalse(LibraryApp.isSameDvr(aliasWithAddress, byAddress("192.168.1.20", "80")));

		assertFalse(LibraryApp.isSameDvr(null, byAddress("192.168.1.20", "80")));
		// Two DVRs with neither an address nor an alias are never the same.
		assertFalse(LibraryApp.isSameDvr(new VigilDvr(), new VigilDvr()));
	}

	@Test
	public void versionsCompareNumberByNumberAndAnUnknownOneIsOld() {
		assertTrue(LibraryApp.isOldVersion("7.70.1499", "7.70.1500"));
		// Parts compare as numbers, not as text: 9 is below 70.
		assertTrue(LibraryApp.isOldVersion("7.9.2000", "7.70.1500"));
		// A missing third part makes 7.70 older than 7.70.1500.
		assertTrue(LibraryApp.isOldVersion("7.70", "7.70.1500"));
		assertFalse(LibraryApp.isOldVersion("7.70.1500", "7.70.1500"));
		assertFalse(LibraryApp.isOldVersion("7.70.1500.2", "7.70.1500"));
		assertFalse(LibraryApp.isOldVersion("7.100.0", "7.70.1500"));
		assertFalse(LibraryApp.isOldVersion("8.0", "7.70.1500"));
		// 71 already beats 70, so the letter in the last part is never reached.
		assertFalse(LibraryApp.isOldVersion("7.71.1500b", "7.70.1500"));

		assertTrue(LibraryApp.isOldVersion(null, "7.70.1500"));
		assertTrue(LibraryApp.isOldVersion("", "7.70.1500"));
		// null, empty and non-numeric versions all count as old.
		assertTrue(LibraryApp.isOldVersion("unknown", "7.70.1500"));
	}
}
