package com.pritatec.instaflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: with the stand-in server, builds MainActivity with the real manifest
 * and resources, adds the account judy as a user would, starts the hashtag job "sunset" and runs
 * one round (with no credit it pauses there), then the feed-liking job and one round of it, prints
 * the texts of the main screen, saves a screenshot under target/ and opens each screen of the
 * menu once. Left out of the normal test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends JobTestBase {

    @Test
    public void start() throws Exception {
        startMain();
        addAccount("judy", "judy123");
        task(1, "sunset"); // no credit is given: its first round pauses it
        task(7, "");

        View root = main.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        for (int id = 1; id <= 6; id++) {
            shadowOf(main).clickMenuItem(id);
            Intent started = shadowOf(main).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
            System.out.println("Menu " + id + ": " + screen.getClass().getName() + " opened");
        }
    }

    /** Chooses the task, types its input, taps Start and runs one round of the background run. */
    private void task(int task, String input) throws Exception {
        tapStart(task, input);
        waitFor(() -> Util.user.getDb().getJobActivity() == 1);
        runRound();
        System.out.println("Task " + task + " after one round: " + logs().subList(0, 2));
    }

    /** Prints the text (or the hint of an empty field) of every visible TextView, Button, EditText and Spinner row. */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() == 0) text = ((TextView) v).getHint();
            if (text != null && text.length() > 0) System.out.println(v.getClass().getSimpleName() + ": " + text);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
