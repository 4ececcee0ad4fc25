// Stand-in for the phone: starts the app under Robolectric against the backend stand-in (see README).
package stub;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.AppTestBase;
import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stands in for the phone: starts the backend stand-in, then the app from its launcher intent,
 * lets the first answers arrive, prints what the home screen shows and writes a screenshot of it
 * to target/home.png. Run with: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = launch();
		View home = main.getWindow().getDecorView();
		System.out.println("== " + text(main, R.id.title_txt) + " ==");
		int[] items = { R.id.shortcut_item1, R.id.shortcut_item2, R.id.shortcut_item3, R.id.shortcut_item4,
				R.id.shortcut_item5, R.id.shortcut_item6 };
		for (int id : items) {
			View item = main.findViewById(id);
			TextView num = (TextView) item.findViewById(R.id.shortcut_num);
			System.out.println(((TextView) item.findViewById(R.id.shortcut_name)).getText()
					+ (num.getVisibility() == View.VISIBLE ? " [" + num.getText() + "]" : ""));
		}
		AlertDialog dialog = dialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
		if (toast() != null) {
			System.out.println("toast: " + toast());
		}
		Bitmap bitmap = Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888);
		home.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/home.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/home.png");
	}
}
