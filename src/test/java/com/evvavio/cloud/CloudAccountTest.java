package com.evvavio.cloud;

import static com.evvavio.AppWithStandIns.await;
import static com.evvavio.AppWithStandIns.awaitToast;
import static com.evvavio.AppWithStandIns.next;
import static com.evvavio.AppWithStandIns.pause;
import static com.evvavio.AppWithStandIns.tapInDialog;
import static com.evvavio.AppWithStandIns.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvavio.AppWithStandIns;
import com.evvavio.common.ConfigVCMCloudActivity;
import com.evvavio.common.DVRListActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilCloud;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import de.greenrobot.event.EventBus;

/** A cloud account added, its DVRs listed and refreshed from the cloud, and the account deleted. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
	private AppWithStandIns _app;

	@Before
	public void start() throws IOException {
		_app = AppWithStandIns.start();
	}

	@After
	public void stop() {
		_app.close();
	}

	private static ConfigVCMCloudActivity cloudList() {
		// isVCM false makes the shared config screen list the cloud accounts instead of VCMs.
		return Robolectric.buildActivity(ConfigVCMCloudActivity.class, new Intent().putExtra("isVCM", false)).setup().get();
	}

	private static void logIn(AddCloudWithAccountActivity screen, String email, String password) {
		type(screen, R.id.et_email, email);
		type(screen, R.id.et_password, password);
		screen.findViewById(R.id.btn_save).performClick();
	}

	private static List<VigilCloud> clouds() {
		return Settings.getInstance().getVigilCloud();
	}

	/**
	 * cloudIndex counts from 1, so dvrs(1) holds the DVRs of clouds().get(0).
	 */
	private static List<VigilDvr> dvrs(int cloudIndex) {
		return Settings.getInstance().getDvrList(cloudIndex, false);
	}

	@Test
	public void aCloudAccountIsAddedRefreshedAndDeleted() {
		ConfigVCMCloudActivity list = cloudList();
		list.findViewById(R.id.btn_right1).performClick();
		AddCloudWithAccountActivity add = next(list, AddCloudWithAccountActivity.class);
		logIn(add, "owner@example.com", "wrong");
		awaitToast("Cloud login failed.");
		// A failed login leaves no cloud behind.
		assertTrue(clouds().isEmpty());

		logIn(add, "owner@example.com", "cloud123");
		awaitToast("Cloud account added.");
		assertTrue(add.isFinishing());

		add = Robolectric.setupActivity(AddCloudWithAccountActivity.class);
		// Only the email's case differs, and the screen is still expected to find the account
		// already added.
		logIn(add, "Owner@example.com", "cloud123");
		awaitToast("This cloud account is already added.");

		// both clouds of the account, with their DVRs, are kept
		AppWithStandIns.restart();
		// One account brings two clouds; the second keeps the account's password.
		assertEquals(2, clouds().size());
		assertEquals("Main Street", clouds().get(0).getCloudName());
		assertEquals("cloud123", clouds().get(1).getPassword());
		assertEquals(2, dvrs(1).size());
		assertEquals("Old Shop", dvrs(2).get(0).getDvrName());
		// Each DVR carries the 1-based index of its cloud, here 2 for the second cloud.
		assertEquals(2, dvrs(2).get(0).getCloudIndex());
		list = cloudList();
		ListView rows = list.findViewById(R.id.listView);
		// The row shows the cloud name with its DVR count in brackets: Main Street has 2.
		assertEquals("Main Street(2)", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv)).getText().toString());

		// a DVR lost here comes back with a refresh from the cloud
		dvrs(1).remove(1);
		DVRListActivity cloud = Robolectric.buildActivity(DVRListActivity.class,
				new Intent().putExtra("ComeFrom", DVRListActivity.FOR_CHOOSE_CLOUD).putExtra("CloudIndex", 1)).setup().get();
		RecyclerView dvrRows = cloud.findViewById(R.id.listView);
		// The removed DVR is gone from the screen before the refresh.
		assertEquals(1, dvrRows.getAdapter().getItemCount());
		cloud.findViewById(R.id.btn_right2).performClick();
		awaitToast("Refreshed.");
		assertEquals(2, dvrRows.getAdapter().getItemCount());
		AppWithStandIns.restart();
		// The refreshed list was written to the database, so it survives a restart.
		assertEquals(2, dvrs(1).size());

		// delete the first account's cloud; the second takes its place
		list = cloudList();
		list.findViewById(R.id.btn_right2).performClick();
		ListView shown = list.findViewById(R.id.listView);
		// The tap on btn_right2 just passed the app's double-tap guard, which would swallow the
		// row's delete tap a moment later; a second on the looper clock lets it through.
		pause();
		shown.getAdapter().getView(0, null, shown).findViewById(R.id.btn).performClick();
		tapInDialog(R.id.btn_yes);
		awaitToast("Cloud account deleted.");
		// Deletion finishes on the app's threads, so the shown list shrinks only after a few
		// looper runs.
		await("the list to shrink", () -> shown.getAdapter().getCount() == 1);

		AppWithStandIns.restart();
		assertEquals(1, clouds().size());
		assertEquals("Harbour", clouds().get(0).getCloudName());
		// Harbour moves to index 0, and its DVRs are renumbered to cloud index 1.
		assertEquals(1, dvrs(1).get(0).getCloudIndex());
	}

	/** The user cancels the refresh of the cloud Main Street as the cloud's answer, naming one cloud without DVRs, comes. */
	private static void cancelRefreshAsAnswered(String answeredCloud) {
		VigilCloud cloud = new VigilCloud();
		cloud.setEmail("owner@example.com");
		cloud.setCloudName("Main Street");
		cloud.setPassword("cloud123");
		clouds().add(cloud);
		// The new cloud needs its own DVR list, at index 1, beside the one Settings already holds.
		Settings.getInstance().getDvrGroup(false).add(new ArrayList<>());
		DVRListActivity screen = Robolectric.buildActivity(DVRListActivity.class, new Intent().putExtra("CloudIndex", 1)).setup().get();
		screen.findViewById(R.id.btn_right2).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The cloud's answer is handed straight to the screen as the event its bus would deliver:
		// a list of pairs of cloud name and that cloud's DVRs.
		screen.onEventMainThread(Collections.singletonList(new Vector<>(Arrays.asList(answeredCloud, new ArrayList<VigilDvr>()))));
		progress.dismiss();
		// Calling the cancel listener after the dismiss acts as the user cancelling the refresh
		// after the answer has already arrived.
		shadowOf(progress).getOnCancelListener().onCancel(progress);
	}

	@Test
	public void aRefreshCancelledAsTheCloudAnswersStillShowsTheList() {
		cancelRefreshAsAnswered("Main Street");
		awaitToast("Refreshed.");
	}

	@Test
	public void aRefreshCancelledAsTheCloudAnswersGoneStillRemovesIt() {
		// The answer names only Harbour, so Main Street no longer exists on the cloud.
		cancelRefreshAsAnswered("Harbour");
		awaitToast("Refreshed; the cloud account no longer exists and was removed.");
		assertTrue(clouds().isEmpty());
	}

	@Test
	public void aClosedDvrListLeavesTheEventBus() {
		ActivityController<DVRListActivity> screen = Robolectric.buildActivity(DVRListActivity.class).setup();
		screen.pause().stop().destroy();
		// Destroying the screen must unregister it from the default bus;
		// AppWithStandIns.freshProcess gives each test a new one.
		assertFalse(EventBus.getDefault().isRegistered(screen.get()));
	}
}
