package it.solvenor.madcommercemobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import it.solvenor.madcommercemobile.shopmodule.ShopActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: the shop server of stubs/ is started, then the
 * application and the launcher screen from the manifest; once the catalogue is synced the first
 * screen is saved to target/first-screen.png and its content printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShopServer.start();
		final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		ShopServer.waitFor("the catalogue sync", () -> Boolean.TRUE.equals(ShopActivity.syncManager.synced));
		shop.onWindowFocusChanged(true);
		ShopServer.waitFor("the first screen", () -> true);

		View screen = shop.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream png = new FileOutputStream("target/first-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("first screen saved to target/first-screen.png");
		print(screen, "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		else if (view instanceof ImageButton && view.getTag() != null)
			System.out.println(indent + "[tile " + view.getTag() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + " ");
	}
}
