/*
 * Boots the game: prepares the user directory, loads the task catalogue, hands this Game to
 * GameContext and opens the login screen; pausing saves progress.
 */
package com.gmail.andyjagello.biotensor;

import com.badlogic.gdx.Game;
import com.gmail.andyjagello.biotensor.screens.LoginScreen;
import com.gmail.andyjagello.biotensor.tasks.TaskRegistry;
import com.gmail.andyjagello.biotensor.ui.FilePicker;

/** Точка входа. Инициализация профиля и каталога заданий. */
public class BioTensor extends Game {

    @Override
    public void create() {
        // пользовательский каталог
        FilePicker.ensureUserDir();
        TaskRegistry.load();     // каталог заданий
        // Must come before showScreen, because GameContext.showScreen does nothing until init
        // stores this game.
        GameContext.init(this);
        GameContext.showScreen(new LoginScreen());   // вход / регистрация
    }

    @Override public void resize(int w, int h) { super.resize(w, h); }
    @Override public void pause() { super.pause(); GameContext.persistProgress(); }
    @Override public void resume() { super.resume(); }

    @Override
    public void dispose() {
        // Only the current screen is disposed here.
        if (getScreen() != null) getScreen().dispose();
    }
}
