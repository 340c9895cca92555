/*
 * Saves the current grid as a view group named Shop, clears the grid, restarts, brings the group
 * back, then deletes it. The groups screen is always opened from the main screen's toolbar by
 * openGroups. Its result is handed back to the main screen by hand, using the request the main
 * screen made. storedGroups counts the Shop rows in the liveViewNetInfo table directly, so each
 * step is checked in the database as well as on screen.
 */
package com.evvavio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** View groups: the current view saved under a name, shown again after a restart, and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ViewGroupTest {
	/**
	 * Recreated before each test and closed after it.
	 */
	private LiveScreen _screen;

	@Before
	public void start() throws Exception {
		_screen = new LiveScreen();
	}

	@After
	public void stop() {
		_screen.close();
	}

	/** The view-groups screen, opened from the main screen's toolbar. */
	private ViewGroupActivity openGroups() {
		// Clicking the toolbar button only records the start, so the activity is built here from
		// the intent that was recorded.
		_screen.click(_screen.main.findViewById(R.id.btn_view_group));
		Intent intent = shadowOf(_screen.main).getNextStartedActivity();
		assertEquals(ViewGroupActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ViewGroupActivity.class, intent).setup().get();
	}

	private int storedGroups() {
		// A DatabaseHelper of its own, closed in finally after the cursor has been closed by
		// try-with-resources.
		DatabaseHelper helper = new DatabaseHelper(_screen.app);
		// Counts rows for the group name Shop only; the query is bound, so other groups do not
		// count.
		try (Cursor rows = helper.getReadableDatabase().rawQuery("SELECT * FROM liveViewNetInfo WHERE viewGroupName = ?",
				new String[]{"Shop"})) {
			return rows.getCount();
		} finally {
			helper.close();
		}
	}

	@Test
	public void theCurrentViewIsSavedAsAGroupShownAgainAndDeleted() throws Exception {
		VigilDvr front = _screen.addDvr("VD20240001", "admin", "admin123");
		// Shows all of the front DVR's cameras, so the grid holds cameras when it is saved as a
		// group.
		_screen.dvrMenu(front, R.id.btn_displayAll);

		ViewGroupActivity groups = openGroups();
		_screen.click(groups.findViewById(R.id.btn_right1));
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Shop");
		_screen.click(name.getButton(DialogInterface.BUTTON_POSITIVE));
		ListView list = groups.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		// One group in the list but four rows in the table: a row is stored for each camera of the
		// saved view.
		assertEquals(4, storedGroups());
		groups.finish();

		// the grid is cleared, the app starts again, and the group shows the cameras once more
		_screen.click(_screen.main.findViewById(R.id.btn_clearall));
		// Clearing the grid asks first; yes confirms it.
		_screen.click(_screen.latestDialog().findViewById(R.id.btn_yes));
		_screen.restart();
		// After the restart the grid map is empty, which shows the clear was saved and anything
		// shown next comes from the group.
		assertTrue(Settings.getInstance().getLiveViewNetInfoMap().isEmpty());
		groups = openGroups();
		list = groups.findViewById(R.id.listView);
		// A ListView makes no child views until it is measured and laid out; without this
		// getChildAt(0) would return null.
		list.measure(0, 0);
		list.layout(0, 0, 360, 600);
		assertEquals("Shop", ((TextView) list.getChildAt(0).findViewById(R.id.tv)).getText().toString());
		assertEquals("2x2 (4 cameras)", ((TextView) list.getChildAt(0).findViewById(R.id.tv_label)).getText().toString());
		// The groups screen was started for a result; its request is taken here so that the result
		// below can be returned with it.
		Intent request = shadowOf(_screen.main).getNextStartedActivityForResult().intent;
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(groups.isFinishing());
		// The result is passed by hand, because Robolectric does not deliver it to the main
		// screen.
		shadowOf(_screen.main).receiveResult(request, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		// Idling with zero lets the work posted by the result run before the layout and page are
		// checked.
		_screen.idle(0);
		assertEquals("2,2", Settings.getInstance().getCurrentLayout());
		assertEquals("1 / 8", _screen.pageLabel());
		_screen.waitFor(() -> _screen.cell(3).hasFirstImageShown());
		assertTrue(LiveScreen.shows(_screen.cell(3), LiveScreen.FRONT_COLORS[2]));

		// deleted after a confirmation, from the screen and the database
		groups = openGroups();
		list = groups.findViewById(R.id.listView);
		list.measure(0, 0);
		list.layout(0, 0, 360, 600);
		_screen.click(list.getChildAt(0).findViewById(R.id.btn));
		_screen.click(_screen.latestDialog().findViewById(R.id.btn_yes));
		// The confirmed delete empties the adapter at once, and the checks after it show the
		// delete reached the settings and the database as well.
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(Settings.getInstance().getViewGroups().isEmpty());
		assertEquals(0, storedGroups());
		// Nothing was chosen before the delete, so the groups screen's result stays
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(groups).getResultCode());
	}
}
