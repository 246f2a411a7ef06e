/*
 * Runs MainActivity inside Robolectric from a plain main method and records what its first screen
 * shows. main hands the class to JUnitCore, whose runner builds the Android environment and calls
 * the single test method. That method brings the activity up, drains the main looper, prints every
 * visible text in the view tree, then draws the whole window into a bitmap and saves it as a PNG.
 * Test failures go to standard error, and they decide the process exit code.
 */
package com.lorsaria.tau.pedometer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this machine, where Robolectric is its host: opens MainActivity as Android
 * would, prints the texts the main screen shows and writes a PNG of the window
 * (target/main-screen.png). Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {

    public static void main(String[] args) {
        // Running through JUnitCore lets the RobolectricTestRunner set up the Android sandbox;
        // calling start() directly would have no Android classes to run against.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the one test passed, so a script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the views are laid out before they are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the activity posted to the main looper during setup, so texts and layout
        // reflect it.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.png system property overrides the path; a relative path resolves against the
        // working directory, and FileOutputStream throws if its parent directory does not exist.
        File png = new File(System.getProperty("start.png", "target/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, printing a parent's text before its children's.
     */
    private static void printTexts(View view) {
        // isShown() is false when the view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their labels print too; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
