/*
 * Runs the app like the launcher would and reports what the chosen screen shows. It starts the
 * servers, picks a launcher entry, launches that activity through Device and lets it settle for 4
 * seconds. It then walks the decor view tree with print to list the visible labelled views, and
 * draws the same tree into a PNG. The native graphics mode is what lets root.draw render real
 * pixels into the bitmap.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android would: launches a screen from its launcher entry (the first one, or the one named
 * by -Dscreen), lets it settle, prints what it shows and writes a screenshot under target/.
 * Run: mvn test -Dtest=StartApp [-Dscreen=Audio460457]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.startServers();
        Device device = new Device();
        List<ResolveInfo> entries = device.launcherEntries();
        // An empty default means no -Dscreen was given, and the first launcher entry is kept.
        String wanted = System.getProperty("screen", "");
        ResolveInfo entry = entries.get(0);
        // The match is on "." plus the given name at the end of the class name, so a simple class
        // name is expected. The loop does not break, so the last matching entry wins.
        for (ResolveInfo each : entries) {
            if (!wanted.isEmpty() && each.activityInfo.name.endsWith("." + wanted))
                entry = each;
        }
        // The entry's class is loaded by name and must be an Activity subclass.
        Activity activity = device.launch(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), null).get();
        device.settle(4000);

        System.out.println("== " + entry.activityInfo.name + ": \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's size after settling, so it holds the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, normally the project root under Maven.
        File png = new File("target", "screenshot-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** Prints each shown view that has an id or a text: its kind, id, text and state. */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        try {
            id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        }
        catch (android.content.res.Resources.NotFoundException generatedId) {
            // a view id made at run time has no name
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (!id.isEmpty())
            line.append(" #").append(id);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof SeekBar)
            line.append(" progress ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax());
        if (view instanceof CompoundButton)
            line.append(((CompoundButton) view).isChecked() ? " checked" : " unchecked");
        if ((view instanceof ImageView || view instanceof TextView) && !view.isEnabled())
            line.append(" disabled");
        if (view.isSelected())
            line.append(" selected");
        // Lines are printed only for views with an id, text views and image views, but every
        // visible group is still walked for its children.
        if (!id.isEmpty() || view instanceof TextView || view instanceof ImageView)
            System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
