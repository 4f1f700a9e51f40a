/*
 * Desktop start: opens the game in an LWJGL3 window. Run it with assets/ as the working directory,
 * because the game reads fonts, scripts and tasks relative to it.
 */
package com.gmail.andyjagello.biotensor;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/** Запуск на десктопе. */
public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("BioTensor");
        config.setWindowedMode(1280, 800);
        config.setForegroundFPS(60);
        new Lwjgl3Application(new BioTensor(), config);
    }
}
