/*
 * Test helper: starts libGDX's headless backend once, so Gdx.files and Gdx.app work without a
 * window, and empties the game's folder under the test home (surefire points user.home at
 * target/test-home).
 */
package com.gmail.andyjagello.biotensor;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

public final class Headless {
    private Headless() {}

    public static synchronized void start() {
        if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {});
        Gdx.files.external(".biotensor").deleteDirectory();
    }
}
