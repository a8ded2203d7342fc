/*
 * Renders the launcher's first screen and dumps it for a person to look at. The HOME activity is
 * set up and the main looper drained once. The decor view is then drawn into a bitmap saved as a
 * PNG, and the visible view tree is printed with indentation. Native graphics mode is what makes
 * the drawing produce real pixels; nothing is asserted.
 */
package com.ixdalia.SlideOnDesk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the host runs it: Android starts the Application Main and the activity that answers
 * the HOME intent, through onCreate, onStart and onResume with its posted work. It saves a picture of
 * the window to target/screen.png and prints the views that show. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		// This runs only the work posted during setup and does not wait for the loader threads, so
		// the app list may still be empty in the picture.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap is ARGB_8888 at the root's laid-out size; for 360x640 dp at xhdpi (2x) that
		// is 720x1280 px.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// target/ is resolved against the working directory; try-with-resources closes the stream
		// even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print(root, "");
		System.out.println("Saved target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	private static void print(View view, String indent) {
		// Invisible and gone views are skipped together with all of their children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Only ids whose top byte is 0x7f, the app's own resources, are looked up by name; other
		// ids, such as generated ones, print with no name, since getResourceEntryName throws for
		// ids it cannot find.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text
				+ " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Each level of the tree is indented two spaces more than its parent.
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
		}
	}
}
