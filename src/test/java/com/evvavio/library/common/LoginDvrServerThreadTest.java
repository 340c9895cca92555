package com.evvavio.library.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvavio.library.R;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.stubs.dvr.DvrStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Logging DVRs in against the stand-in DVRs of stubs/data/dvr.properties. */
@RunWith(RobolectricTestRunner.class)
public class LoginDvrServerThreadTest {
    private DvrStandIn _dvrs;
    private Message _result;
    private final Handler _handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles msg once handleMessage returns, so a copy is kept.
            _result = Message.obtain(msg);
        }
    };

    @Before
    public void startDvrs() throws Exception {
        _dvrs = DvrStandIn.start(new File("stubs/data/dvr.properties"), true);
        Settings.getInstance().getDvrGroup(false).clear();
        // Logins store into the DVR list at index 0, which must exist and start empty.
        Settings.getInstance().getDvrGroup(false).add(new ArrayList<VigilDvr>());
    }

    @After
    public void stopDvrs() {
        _dvrs.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private VigilDvr dvr(String serial, String name, String user, String password) {
        VigilDvr dvr = new VigilDvr();
        dvr.setIP("127.0.0.1");
        dvr.setPort(String.valueOf(_dvrs.port(serial)));
        dvr.setDvrName(name);
        dvr.setUserName(user);
        dvr.setPassword(password);
        return dvr;
    }

    private int run(LoginDvrServerThread thread) throws InterruptedException {
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The thread's message is only handled after the idle, so reading _result sooner would
        // give the last test's answer or null.
        return _result.what;
    }

    /** Adds the stand-in DVR with this serial as the app does and returns it as Settings holds it. */
    public static VigilDvr addDvr(DvrStandIn dvrs, String serial, String user, String password) throws InterruptedException {
        List<List<VigilDvr>> groups = Settings.getInstance().getDvrGroup(false);
        groups.clear();
        groups.add(new ArrayList<VigilDvr>());
        VigilDvr dvr = new VigilDvr();
        dvr.setIP("127.0.0.1");
        dvr.setPort(String.valueOf(dvrs.port(serial)));
        dvr.setDvrName(serial);
        dvr.setUserName(user);
        dvr.setPassword(password);
        Thread login = new LoginDvrServerThread(new LibraryApp(), dvr, new Handler(Looper.getMainLooper()), true);
        login.start();
        login.join();
        shadowOf(Looper.getMainLooper()).idle();
        return groups.get(0).get(0);
    }

    private List<VigilDvr> stored() {
        return Settings.getInstance().getDvrList(0, false);
    }

    @Test
    public void addingADvrStoresItsCamerasSerialAndRightsAndALaterLoginUpdatesThem() throws Exception {
        // The name is left empty, so the DVR's own name, Front Store, is taken; true means the
        // login adds the DVR.
        assertEquals(0, run(new LoginDvrServerThread(new LibraryApp(), dvr("VD20240001", "", "admin", "admin123"), _handler, true)));
        assertEquals("0,0,0", _result.obj);
        VigilDvr front = stored().get(0);
        assertEquals("VD20240001", front.getSerial());
        assertEquals("Front Store", front.getDvrName());
        assertEquals(4, front.getCameraList().size());
        assertEquals("Entrance", front.getCameraList().get(0).getName());
        assertTrue(front.getCameraList().get(0).isPTZ() && front.isPermissionViewPlayback() && front.isPermissionRelay() && front.isDio());

        // a login with another account, through a copy as the login dialog makes, updates the stored DVR
        VigilDvr copy = dvr("VD20240001", "Front Store", "guest", "guest");
        // With false the login updates the stored DVR that matches the copy, so front itself gets
        // the guest account and its narrower rights.
        assertEquals(0, run(new LoginDvrServerThread(new LibraryApp(), copy, _handler, false)));
        assertEquals("guest", front.getUserName());
        assertTrue(front.isPermissionViewLive());
        assertFalse(front.isPermissionViewPlayback() || front.isPermissionRelay());
    }

    @Test
    public void aWrongPasswordIsRefusedAndAddsNothing() throws Exception {
        assertEquals(R.string.library_messageUserNameError,
                run(new LoginDvrServerThread(new LibraryApp(), dvr("VD20240001", "Shop", "admin", "nope"), _handler, true)));
        assertEquals("0,0,0", _result.obj);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void aVigilConnectAliasIsLookedUpAtTheService() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(_dvrs.port("VD20240002")));
        VigilDvr byAlias = dvr("VD20240001", "Shop", "admin", "admin123");
        byAlias.setIP(null);
        byAlias.setPort(null);
        byAlias.setIsVigilConnect(true);
        byAlias.setAlias("frontstore");
        assertEquals(0, run(new LoginDvrServerThread(new LibraryApp(), byAlias, _handler, true)));
        assertEquals(String.valueOf(_dvrs.port("VD20240001")), stored().get(0).getPort());

        byAlias.setAlias("nowhere");
        // An alias the service does not know gives the no-Vigil-Connect message.
        assertEquals(R.string.library_messageNoVigilConnect, run(new LoginDvrServerThread(new LibraryApp(), byAlias, _handler, true)));
    }

    @Test
    public void addingChecksTheVersionTheSiteNameAndDuplicates() throws Exception {
        VigilDvr old = dvr("VD20100003", "Old", "admin", "old");
        assertEquals(R.string.library_messageVersion, run(new LoginDvrServerThread(new LibraryApp(), old, _handler, true)));
        // The same old DVR is added once the extra "1" argument is passed.
        assertEquals(0, run(new LoginDvrServerThread(new LibraryApp(), old, _handler, true, "1")));

        // The DVR VD20240002 is added with no name given, and the login stops at the empty site
        // name.
        assertEquals(R.string.messageSiteNameEmpty,
                run(new LoginDvrServerThread(new LibraryApp(), dvr("VD20240002", "", "admin", "yard"), _handler, true)));

        VigilDvr again = dvr("VD20100003", "Old again", "admin", "old");
        // The same address is refused as a duplicate even under another name, and the store keeps
        // only the first.
        assertEquals(R.string.library_messageVigilDvrExists, run(new LoginDvrServerThread(new LibraryApp(), again, _handler, true, "1")));
        assertEquals("0,0,0", _result.obj);
        assertEquals(1, stored().size());
    }
}
