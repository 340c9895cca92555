/*
 * Exercises the settings export screen against a real media provider. Each test writes a mail
 * address into the settings database with saveMail, then clicks rows on the screen. The
 * rl_startTime row exports and the rl_endTime row builds a mail intent. The rl_import row asks for
 * a file and, once confirmed, kills the process. After each restart, the values are read back from
 * Settings to see which database won.
 */
package com.evvavio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.evvavio.AppWithStandIns;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.common.StorageUtils;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The settings database exported to Downloads, mailed, and imported back. */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {
    @Before
    public void setUp() {
        // Registers MediaProvider under MediaStore.AUTHORITY so that content resolver calls
        // against the media store reach a working provider in the test runtime.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void exportThenMail() {
        saveMail(AppWithStandIns.restart(), "ops@example.com");
        ExportActivity screen = Robolectric.setupActivity(ExportActivity.class);
        screen.findViewById(R.id.rl_startTime).performClick();
        // The rl_startTime click performs the export, so a non-empty file at this Downloads path
        // means it was written.
        File exported = new File(Environment.getExternalStorageDirectory(), "Download/3xLogic/settinginfo.db");
        assertTrue(exported.length() > 0);

        screen.findViewById(R.id.rl_endTime).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("ops@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment must be the same URI that StorageUtils.queryDBBackUri resolves for the
        // exported file.
        assertEquals(StorageUtils.queryDBBackUri(screen), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void importRestartsWithTheImportedSettings() {
        VigilClientApp app = AppWithStandIns.restart();
        saveMail(app, "ops@example.com");
        ExportActivity screen = Robolectric.setupActivity(ExportActivity.class);
        screen.findViewById(R.id.rl_startTime).performClick();
        Uri exported = StorageUtils.queryDBBackUri(screen);
        saveMail(app, "changed@example.com");

        screen.findViewById(R.id.rl_import).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Feeds the exported URI back as if the user had picked it in the content chooser.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(exported));
        // The import only runs after btn_ok on the confirmation dialog, and it ends by killing the
        // current process.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        AppWithStandIns.restart();
        assertEquals("ops@example.com", Settings.getInstance().getMailUrl());
    }

    @Test
    public void anExportReplacesALargerOlderBackup() throws IOException {
        AppWithStandIns.restart();
        ExportActivity screen = Robolectric.setupActivity(ExportActivity.class);
        screen.findViewById(R.id.rl_startTime).performClick();
        File exported = new File(Environment.getExternalStorageDirectory(), "Download/3xLogic/settinginfo.db");
        // Overwrites the export with zero bytes at twice its length, so the old backup is larger
        // than any fresh export.
        Files.write(exported.toPath(), new byte[(int) exported.length() * 2]);

        screen.findViewById(R.id.rl_startTime).performClick();
        // Equal lengths show that the new export replaces the whole file, rather than writing over
        // its start and leaving the longer tail.
        assertEquals(screen.getDatabasePath(StorageUtils.DB_FILE_NAME).length(), exported.length());
    }

    /**
     * Sets the address in memory and then writes the settings through DatabaseHelper, so the
     * database file holds it.
     */
    private static void saveMail(VigilClientApp app, String mail) {
        Settings.getInstance().setMailUrl(mail);
        new DatabaseHelper(app).saveSettingInfo();
    }
}
