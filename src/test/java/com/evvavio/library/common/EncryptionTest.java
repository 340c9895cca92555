/*
 * Checks the credential path through DatabaseHelper and Encryption: addNewVCM writes the last VCM
 * in Settings with its user name and password encrypted, and updateVCMDVRInfo finds that row by
 * the encrypted values and sets the DVR login on it. The test then reads the raw columns, and
 * readAllSettings brings the plain values back.
 */
package com.evvavio.library.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.vigilclientview2.VigilClientApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Credentials go through Encryption as DatabaseHelper stores them: encrypted on write
 * (addNewVCM), matched by their encrypted form (updateVCMDVRInfo), decrypted on read
 * (readAllSettings), with SQL NULL read as null.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void credentialsAreStoredEncryptedFoundByTheirCipherAndReadBack() {
        DatabaseHelper helper = new DatabaseHelper((VigilClientApp) RuntimeEnvironment.getApplication());
        helper.readAllSettings();
        VCMGroup vcm = new VCMGroup();
        vcm.setName("hq");
        vcm.setIP("10.0.0.5");
        vcm.setPort(9000);
        vcm.setUserName("admin");
        vcm.setPassword("pässwörd 1");
        Settings.getInstance().getVCMGroup().add(vcm);
        helper.addNewVCM();

        // The row is picked by name, address, port and the encrypted credentials, so those must be
        // passed already encrypted; the DVR user becomes viewer and the DVR password stays null.
        helper.updateVCMDVRInfo("viewer", null,
                new String[]{"hq", "10.0.0.5", "9000", Encryption.Encrypt("admin"), Encryption.Encrypt("pässwörd 1")});

        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT userName, password, dvrPassword FROM vcmInfo", null)) {
            cursor.moveToFirst();
            assertNotEquals("admin", cursor.getString(0));
            assertNotEquals("pässwörd 1", cursor.getString(1));
            // Nothing encrypted a null DVR password, so the column stays SQL NULL.
            assertNull(cursor.getString(2));
        }
        db.close();
        // Reloading from the database must decrypt the credentials and keep the null as null.
        helper.readAllSettings();
        VCMGroup read = Settings.getInstance().getVCMGroup().get(0);
        assertEquals("admin", read.getUserName());
        assertEquals("pässwörd 1", read.getPassword());
        assertEquals("viewer", read.getDvrUserName());
        assertNull(read.getDvrPassword());
    }

    @Test
    public void emptyTextRoundTripsAndPlainTextReadsUnchanged() {
        assertEquals("", Encryption.Decrypt(Encryption.Encrypt("")));
        // Decrypt returns text that is not cipher text unchanged: the empty string, or the plain
        // "admin".
        assertEquals("", Encryption.Decrypt(""));
        assertEquals("admin", Encryption.Decrypt("admin"));
    }
}
