/*
 * Checks what the launcher does when it starts. A first start builds the desk pages and the bottom
 * bar and offers a first-use dialog; its positive button starts the user guide and its negative
 * button posts a notification. A later start of a new version shows the update log once, and a
 * restarted activity neither shows it again nor leaves the old receiver registered. These tests
 * skip seenFirstUse, so the launcher sees a first start.
 */
package com.ixdalia.SlideOnDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** The start. */
public class StartTest extends LauncherTestBase {

	@Test
	public void firstStartShowsDesktopAndFirstUseDialog() {
		installApp("com.example.mail", "Mail", false);
		startLauncher();
		DeskFlipper desk = activity.findViewById(R.id.dflipper);
		// The desk holds one child per configured page and opens on the default page.
		assertEquals(main().pages_count, desk.getChildCount());
		assertEquals(main().default_page, desk.getCurrentPage());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottombar).getVisibility());
		assertNotNull(activity.findViewById(R.id.mainbtn));
		// shown_user_guide is already stored before the dialog is answered.
		assertTrue(main().sett.getBoolean("shown_user_guide", false));

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// getLatestDialog returns the last dialog shown in this test, here the first-use dialog.
		assertEquals(activity.getString(R.string.firstusedialog_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's work is posted, so the looper is run before the next started intent is read.
		idle();
		assertEquals(UserGuide.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelPostsNotification() {
		startLauncher();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		NotificationManager nm = (NotificationManager) main().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification exists, the one posted by the negative button.
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void laterStartShowsUpdateLogOnce() throws Exception {
		// a new version: its log is not viewed yet; Main.onCreate reads the settings, then writes them
		main().sett.edit().remove("viewed_update_log" + main().getPackageManager()
				.getPackageInfo(main().getPackageName(), 0).versionCode).commit();
		// getSettings loads the store without the viewed key and putSettings writes it back, as
		// Main.onCreate does before the activity starts.
		main().getSettings();
		main().putSettings();
		startLauncher();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.updatelog_title), shadowOf(dialog).getTitle().toString());

		// Reloading the settings reads in the update log's viewed mark left by the first showing.
		main().getSettings(); // the next start of the app
		// The first activity's private mReceiver is kept so the loop below can check that it is
		// gone after the restart.
		BroadcastReceiver first = ReflectionHelpers.getField(activity, "mReceiver");
		restartLauncher();
		// The same dialog object is still the latest, so the restarted activity showed no new one.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		// the destroyed desktop no longer listens
		for (ShadowApplication.Wrapper w : shadowOf(main()).getRegisteredReceivers()) assertNotSame(first, w.broadcastReceiver);
	}
}
