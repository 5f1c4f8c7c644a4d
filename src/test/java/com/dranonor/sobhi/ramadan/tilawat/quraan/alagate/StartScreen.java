/*
 * Starts the audio screen as the launcher would, optionally asking it to play a track from
 * -Dtrack. It prints the title, each laid-out list row and the controls, then draws the window
 * into target/screen.png. Native graphics mode and the fixed 360x640dp qualifiers make that
 * drawing come from a real layout at a known size. text flattens a view tree into bracketed texts
 * and is reused by the other tests.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: opens the audio screen as the launcher does (with -Dtrack=n, as AutoPlayTrack), prints
 * what it shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent intent = new Intent(host.app, Audio523441.class);
        if (System.getProperty("track") != null) {
            // A -Dtrack value that is not a number throws NumberFormatException.
            intent.putExtra("AutoPlayTrack", Integer.parseInt(System.getProperty("track")));
        }
        Audio523441 activity = host.start(intent);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out are children, so long lists print just their
        // visible part.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + text(list.getChildAt(i)));
        }
        System.out.println("Controls: " + text(activity.findViewById(R.id.music_controls)));
        View root = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, otherwise this throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of a view and its children that are shown, in layout order. */
    static String text(View view) {
        // A hidden or gone view gives an empty string and its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        // A non-text view with a content description, such as an icon button, is shown in
        // parentheses and not searched further.
        if (view.getContentDescription() != null) {
            return "(" + view.getContentDescription() + ")";
        }
        StringBuilder builder = new StringBuilder();
        // The instanceof test in the condition makes a plain leaf view without text or description
        // give an empty string.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            builder.append(text(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return builder.toString();
    }
}
