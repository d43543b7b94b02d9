/*
 * Launches one activity named by the screen system property under Robolectric with native
 * graphics, after a ScreenTest.Host has set up the services and media the screen needs. It lets
 * the Host run the screen's posted work and started services, then lays out and walks the window's
 * view tree. Each visible text with content is printed with its resource entry name, and the drawn
 * window is saved as a PNG named after the class's simple name. RecyclerView children are printed
 * as numbered rows, indented two spaces.
 */
package com.obtato.bhs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen under Robolectric, as the device would: run by name, not by the test command.
 * mvn -B -q test -Dtest=Launch -Dscreen=Audio359362 -Dsurefire.failIfNoSpecifiedTests=false
 * Prints the texts the screen shows and writes target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("screen", "Audio359362");
        // A name containing a dot is taken as fully qualified; otherwise the package is prefixed,
        // so Audio359362 becomes com.obtato.bhs.Audio359362. asSubclass throws ClassCastException
        // for a class that is not an Activity.
        Class<?> cls = Class.forName(name.contains(".") ? name : "com.obtato.bhs." + name);
        // The Host is built before the activity so that its settings already hold when onCreate
        // runs: AsyncTasks run in place, media has a length, and the bound services are
        // registered.
        ScreenTest.Host host = new ScreenTest.Host(RuntimeEnvironment.getApplication());
        Activity screen = Robolectric.buildActivity(cls.asSubclass(Activity.class)).setup().get();
        // Drains the main looper and runs the services the screen started, so the printed tree and
        // the picture show their answers.
        host.settle();
        View root = screen.getWindow().getDecorView();
        // Re-measures at the decor view's current size with EXACTLY specs, so views changed by the
        // settled work are laid out again before printing and drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("title: " + screen.getTitle());
        print(root, "");
        // A zero width or height here would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + cls.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Depth-first walk. An invisible or gone view hides its whole subtree, and a text view with
     * empty text prints nothing.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            System.out.println(indent + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Row numbers are child indexes among the attached children, not adapter positions.
            boolean list = view instanceof androidx.recyclerview.widget.RecyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (list) {
                    System.out.println(indent + "row " + i + ":");
                }
                print(group.getChildAt(i), list ? indent + "  " : indent);
            }
        }
    }
}
