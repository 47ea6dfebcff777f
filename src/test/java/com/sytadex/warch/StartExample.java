package com.sytadex.warch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytadex.warch.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would: launches a launcher screen of the manifest (the system property
 * "screen", Audio71656 by default) with the host's part played by Host and Media, writes a PNG of
 * the screen to target/ and prints its rows and music control texts.
 *
 *     mvn -B test -Dtest=StartExample -Dscreen=Audio69262
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartExample {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		StreamServer server = Media.start(host.app);
		try {
			String screen = System.getProperty("screen", "Audio71656");
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type =
					(Class<? extends Activity>) Class.forName("com.sytadex.warch." + screen);
			final Activity activity = Robolectric.buildActivity(type).setup().get();
			final ListView list = (ListView) activity.findViewById(android.R.id.list);
			host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

			View decor = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
					Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/" + screen + ".png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

			System.out.println(screen + ": " + list.getAdapter().getCount() + " rows");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				AudioItem item = (AudioItem) list.getAdapter().getItem(i);
				System.out.println("  " + item.getTitle() + " - " + item.getDescription());
			}
			for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
				System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
						+ ((TextView) activity.findViewById(id)).getText());
			}
			System.out.println("  screenshot: target/" + screen + ".png");
		}
		finally {
			server.stop();
		}
	}
}
