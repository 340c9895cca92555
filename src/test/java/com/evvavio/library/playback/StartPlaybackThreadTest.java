/*
 * Tests StartPlaybackThread's search against a DVR started from a properties file, and
 * GetPlaybackImagesThread's reading of multipart playback replies from local HTTP servers. search
 * runs a StartPlaybackThread to its end, then drains the main looper so that the started activity
 * or toast it posts can be checked. reader builds a GetPlaybackImagesThread for frames 1 to 10
 * with a given step, aimed at a loopback port. play serves fixed byte pieces one second apart and
 * hands back that reader after waiting up to 5 s, so a test can check whether it ended. frame
 * builds the raw frame bytes the reader parses.
 */
package com.evvavio.library.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evvavio.AppWithStandIns;
import com.evvavio.library.R;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LoginDvrServerThreadTest;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.stubs.dvr.DvrStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A playback search opens a session on the stand-in DVR, or says that the period holds no recording. */
@RunWith(RobolectricTestRunner.class)
public class StartPlaybackThreadTest {

    @Test
    public void aRecordedPeriodOpensASessionAtTheAskedTimeAndAnEmptyOneSaysSo() throws Exception {
        // The try-with-resources closes the DVR server even when an assertion fails.
        try (DvrStandIn dvrs = DvrStandIn.start(new File("stubs/data/dvr.properties"), true)) {
            List<Camera> cameras = LoginDvrServerThreadTest.addDvr(dvrs, "VD20240001", "admin", "admin123").getCameraList();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LibraryApp app = new LibraryApp();
            app.initialize(activity);

            // camera 1 records all day, one frame a second: 08:10:00 to 08:20:00 is 601 frames
            search(app, activity, cameras.get(0), "2024-01-15 08:15:00");
            // getNextStartedActivityForResult consumes the recorded start, so the check for camera
            // 4 sees only a start made by the second search.
            Bundle extras = shadowOf(activity).getNextStartedActivityForResult().intent.getExtras();
            assertEquals(601, extras.getInt("total"));
            // 08:15:00 is 300 s after the period's start, and frames count from 1, so the session
            // opens at frame 301.
            assertEquals(301, extras.getInt("frameNum"));
            assertEquals(cameras.get(0).getNumber(), ((Camera) extras.getSerializable("Camera")).getNumber());

            // camera 4 records nothing
            search(app, activity, cameras.get(3), null);
            // An empty period starts no activity; the search shows its no-data toast instead.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertEquals(activity.getString(R.string.library_messageSearchNoData), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRawStreamEndingInAPartsLengthLineEndsTheReader() throws Exception {
        // The reply stops right after a part's Content-Length line, with no blank line and no
        // body. The reader must still have ended within the 5 s that play waits.
        assertFalse(play(1, "--ImageSeparator\r\nContent-Type: video/h264\r\nContent-Length: 1234".getBytes()).isAlive());
    }

    @Test
    public void aJpegStreamEndingAfterAPartsLengthEndsTheReader() throws Exception {
        // _isHD is a static field of PlaybackView, reached by reflection. It is switched off for
        // this case and set back to true in finally, because other tests see the same static.
        Field hd = PlaybackView.class.getDeclaredField("_isHD");
        hd.setAccessible(true);
        hd.set(null, false);
        try {
            assertFalse(play(1, "--ImageSeparator\r\nContent-Type: image/jpeg\r\nContent-Length: 1234".getBytes()).isAlive());
        } finally {
            hd.set(null, true);
        }
    }

    /** A single raw frame whose stream ends a second after it, when it is decoded already. */
    @Test
    public void aSingleFrameDecodedBeforeItsStreamEndsEndsTheDecoder() throws Exception {
        // With step -1, play serves frame 1 and then a single byte one second later. join waits
        // for the reader itself to end.
        play(-1, frame(1), new byte[1]).join();
        // The decoder runs on a thread named DecodeThread, so its end shows as no live thread of
        // that name remaining.
        AppWithStandIns.await("the decoder's end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("DecodeThread")));
    }

    @Test
    public void aRawStreamReachingTheLastFrameClosesItsRequest() throws Exception {
        // Port 0 picks a free loopback port, and the backlog of 1 is enough for the single
        // connection the reader makes.
        try (ServerSocket dvr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            reader(dvr.getLocalPort(), 1).start();
            try (Socket s = dvr.accept()) {
                // The HTTP length of 1000000 keeps the body from ending by length. The part's
                // Content-Length of 140 covers frame()'s 40-byte header and 100 bytes, but not its
                // 30-byte time block, which comes first.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\n--ImageSeparator\r\nContent-Type: video/h264\r\nContent-Length: 140\r\n\r\n".getBytes());
                // Frame 10 is the last of the 1-to-10 range the reader was given.
                s.getOutputStream().write(frame(10));
                // The server reads until end of stream, with a 5 s timeout. The test therefore
                // passes only if the reader closes its connection; a timeout throws and fails it.
                s.setSoTimeout(5000);
                // the request, then the end of the connection
                while (s.getInputStream().read() >= 0) ;
            }
        }
    }

    /** A JPEG part ends the first request, the second is refused; the third one's frame is still decoded. */
    @Test
    public void aSteppedFrameAfterARefusedRequestIsDecoded() throws Exception {
        byte[] part = "--ImageSeparator\r\nContent-Type: video/h264\r\nContent-Length: 140\r\n\r\n".getBytes();
        byte[] jpeg = frame(2);
        // Offset 46 is the 30-byte time block plus 16, the place in the 40-byte header where
        // frame() writes "264K". This turns frame 2's mark into "JPEG".
        System.arraycopy("JPEG".getBytes(), 0, jpeg, 46, 4);
        AtomicInteger requests = new AtomicInteger();
        HttpServer dvr = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dvr.createContext("/", ex -> {
            int n = requests.incrementAndGet();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(part);
            // The first request gets frame 1 and then the JPEG-marked frame 2; every later request
            // gets frame 10.
            reply.write(n == 1 ? frame(1) : frame(10));
            if (n == 1) {
                reply.write(part);
                reply.write(jpeg);
            }
            // The second request is refused with 401 and length -1, which sends no body. The
            // others get 200 with the body's size.
            ex.sendResponseHeaders(n == 2 ? 401 : 200, n == 2 ? -1 : reply.size());
            if (n != 2)
                reply.writeTo(ex.getResponseBody());
            ex.close();
        });
        dvr.start();
        // Step 2 from frame 1: after the JPEG part ends the first request, the reader asks again.
        GetPlaybackImagesThread thread = reader(dvr.getAddress().getPort(), 2);
        try {
            thread.start();
            thread.join(5000);
            // There are three requests: the first ends at the JPEG part, the second is refused,
            // and the third serves frame 10.
            assertEquals(3, requests.get());
            Field queue = GetPlaybackImagesThread.class.getDeclaredField("_receivedData");
            queue.setAccessible(true);
            // _receivedData is private and reached by reflection. The test waits for it to empty,
            // meaning the decoder has taken the last frame.
            AppWithStandIns.await("the last frame's decoding", ((List<?>) queue.get(thread))::isEmpty);
        } finally {
            // The reader is stopped and the server shut down even when an assertion fails.
            thread.setIsStop(true);
            dvr.stop(0);
        }
    }

    /** A raw frame of the given number: its time block, a 40-byte H.264 header and 100 bytes. */
    private static byte[] frame(int number) throws IOException {
        // Byte 0 is set to 100 and bytes 16 to 19 to "264K"; all other header bytes stay zero.
        byte[] header = new byte[40];
        header[0] = 100;
        System.arraycopy("264K".getBytes(), 0, header, 16, 4);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The time block is 30 ASCII bytes: a 19-character timestamp, a comma and space, and the
        // number padded to 9 digits. Frame 10, for example, ends in "000000010".
        frame.write(String.format("2024-01-15 10:00:00, %09d", number).getBytes());
        frame.write(header);
        frame.write(new byte[100]);
        return frame.toByteArray();
    }

    /**
     * Plays with this step from frame 1 of 10 from a DVR whose reply is these pieces, a second
     * apart; returns the reader 5 s after its start.
     */
    private static Thread play(int step, byte[]... reply) throws Exception {
        HttpServer dvr = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dvr.createContext("/", ex -> {
            // The declared length is the sum of all the pieces, so the response ends exactly after
            // the last piece. Each piece is flushed and then followed by a one-second pause.
            ex.sendResponseHeaders(200, Arrays.stream(reply).mapToInt(b -> b.length).sum());
            for (byte[] b : reply) {
                ex.getResponseBody().write(b);
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
            ex.close();
        });
        dvr.start();
        try {
            Thread thread = reader(dvr.getAddress().getPort(), step);
            thread.start();
            // join(5000) returns after 5 s even if the reader is still running; callers check
            // isAlive.
            thread.join(5000);
            return thread;
        } finally {
            // The server stops after the join whatever the reader did, so a reader still running
            // then sees its connection end.
            dvr.stop(0);
        }
    }

    /** The reader for frame 1 of 10 with this step, from the DVR at this port. */
    private static GetPlaybackImagesThread reader(int port, int step) {
        LibraryApp app = new LibraryApp();
        app.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        Camera camera = new Camera();
        camera.setDvr(new VigilDvr());
        camera.getDvr().setIP("127.0.0.1");
        camera.getDvr().setPort(String.valueOf(port));
        Handler handler = new Handler(Looper.getMainLooper());
        // The same main-looper Handler is passed for both handler parameters.
        GetPlaybackImagesThread thread = new GetPlaybackImagesThread(app, camera, "", 1, 0, handler, handler);
        // This sets the range to frame 1 of 10, as the reader's own comment describes.
        thread.setValue(1, 10, false, "JPEG");
        thread.setStep(step);
        return thread;
    }

    private static void search(LibraryApp app, Activity activity, Camera camera, String timeCurrent) throws InterruptedException {
        // Both searches cover 08:10:00 to 08:20:00; only the time to open at differs, and it is
        // null for the empty camera.
        StartPlaybackThread thread = new StartPlaybackThread(app, activity, camera, false, 0, "2024-01-15 08:10:00",
                "2024-01-15 08:20:00", timeCurrent, false, null, 0, null, new ProgressDialog(activity), null);
        thread.start();
        thread.join();
        // Idling the main looper runs whatever the finished thread posted, such as the activity
        // start or the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
