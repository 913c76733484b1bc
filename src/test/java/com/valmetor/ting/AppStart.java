package com.valmetor.ting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valmetor.ting.activity.HomeActivity;
import com.valmetor.ting.api.Category;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the README says: MainActivity with the catalogue stand-in on loopback and the
 * card mounted, then the Home tab from its tab intent. Prints what the tab lists and writes
 * target/home.png. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		mountCard();
		HomeActivity home = openTab("HomeActivity", HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.lvMainCategory);
		// The categories arrive after an asynchronous load, so the adapter is null until then.
		waitFor(() -> list.getAdapter() != null);

		ListAdapter adapter = list.getAdapter();
		System.out.println("Home lists " + adapter.getCount() + " categories:");
		for (int i = 0; i < adapter.getCount(); i++) {
			System.out.println("  " + ((Category) adapter.getItem(i)).getName());
		}

		View screen = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// This draws real pixels only because of the NATIVE graphics mode on the class.
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			// PNG is lossless, so the quality argument 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/home.png");
	}
}
