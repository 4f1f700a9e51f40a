/*
 * The first screen: a callsign and a password field, "Войти" and "Регистрация" buttons, an error
 * label and the callsigns already stored on this device as a clickable list that fills the
 * callsign field. Both buttons go through ProfileStore, which returns null on success or a Russian
 * message that the error label shows as it is. On success GameContext.onLogin saves the profile
 * and opens the network. Enter in the password field logs in.
 */
package com.gmail.andyjagello.biotensor.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gmail.andyjagello.biotensor.GameContext;
import com.gmail.andyjagello.biotensor.GameText;
import com.gmail.andyjagello.biotensor.player.PlayerProfile;
import com.gmail.andyjagello.biotensor.player.ProfileStore;

/**
 * Экран входа и регистрации оператора.
 */
public class LoginScreen implements Screen, InputProcessor {

    /**
     * Created anew on every show(); hide() only detaches input, and dispose() frees it.
     */
    private Stage stage;
    /**
     * Owns the font and every texture made by solid(), so one skin.dispose() frees them all.
     */
    private Skin skin;
    /**
     * Pre-filled with the current profile's callsign; clicking a stored callsign overwrites it.
     */
    private TextField callsignField;
    private TextField passwordField;
    /**
     * Shows the message ProfileStore returns, unchanged, until the next attempt replaces it.
     */
    private Label errorLabel;

    @Override
    public void show() {
        stage = new Stage(new ScreenViewport());
        createSkin();
        buildUi();
        // The stage comes first so the text fields get typed keys; this screen gets only the
        // events the stage does not handle.
        InputMultiplexer mx = new InputMultiplexer();
        mx.addProcessor(stage);
        mx.addProcessor(this);
        Gdx.input.setInputProcessor(mx);
        // When a current profile pre-filled the callsign, focus goes straight to the password
        // field; otherwise it goes to the empty callsign field.
        stage.setKeyboardFocus(callsignField.getText().isEmpty() ? callsignField : passwordField);
    }

    /**
     * Generates the font with FreeType for the glyphs in GameText.charset(); a missing file or a
     * failed generation gives libGDX's default bitmap font, which has no Cyrillic.
     */
    private BitmapFont createFont(String path, int size) {
        try {
            if (Gdx.files.internal(path).exists()) {
                FreeTypeFontGenerator g = new FreeTypeFontGenerator(Gdx.files.internal(path));
                FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
                p.size = size;
                p.characters = GameText.charset();
                BitmapFont f = g.generateFont(p);
                // The font keeps its own glyph pages, so the generator can be freed as soon as it
                // has produced the font.
                g.dispose();
                return f;
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "shrift: " + e.getMessage());
        }
        return new BitmapFont();
    }

    /** A 1x1 drawable of one colour, stretched by the widgets. */
    private TextureRegionDrawable solid(Color c) {
        Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        p.setColor(c);
        p.fill();
        Texture t = new Texture(p);
        // Named by its GL handle, unique while it lives, so skin.dispose() frees it too.
        skin.add("solid-" + t.getTextureObjectHandle(), t);
        // The pixmap is only needed to upload pixels into the texture, so it is freed right after.
        p.dispose();
        return new TextureRegionDrawable(new TextureRegion(t));
    }

    private void createSkin() {
        skin = new Skin();
        // Size 18 here, a little larger than on the other screens, and shared by every style as
        // "default-font".
        BitmapFont ui = createFont("fonts/OpenSans.ttf", 18);
        skin.add("default-font", ui);

        Label.LabelStyle ls = new Label.LabelStyle();
        ls.font = ui;
        ls.fontColor = Color.WHITE;
        skin.add("default", ls);
        Label.LabelStyle es = new Label.LabelStyle();
        es.font = ui;
        es.fontColor = new Color(1f, 0.45f, 0.45f, 1f);
        skin.add("error", es);

        TextButton.TextButtonStyle bs = new TextButton.TextButtonStyle();
        bs.up = solid(new Color(0.20f, 0.35f, 0.50f, 1f));
        bs.over = solid(new Color(0.28f, 0.45f, 0.62f, 1f));
        bs.down = solid(new Color(0.15f, 0.26f, 0.38f, 1f));
        bs.font = ui;
        bs.fontColor = Color.WHITE;
        skin.add("default", bs);

        TextField.TextFieldStyle fs = new TextField.TextFieldStyle();
        fs.font = ui;
        fs.fontColor = Color.WHITE;
        fs.cursor = solid(new Color(0.9f, 0.9f, 1f, 1f));
        // Without a minimum width the 1x1 cursor drawable would be a single pixel wide.
        fs.cursor.setMinWidth(2f);
        // Alpha 0.5 lets the selected text show through the highlight.
        fs.selection = solid(new Color(0.2f, 0.4f, 0.7f, 0.5f));
        fs.background = solid(new Color(0.05f, 0.07f, 0.12f, 1f));
        skin.add("default", fs);

        ScrollPane.ScrollPaneStyle sp = new ScrollPane.ScrollPaneStyle();
        // vScroll is the track and vScrollKnob the handle; knownScroll takes this style by the
        // "default" name.
        sp.vScroll = solid(new Color(0.06f, 0.08f, 0.12f, 0.8f));
        sp.vScrollKnob = solid(new Color(0.35f, 0.48f, 0.65f, 0.9f));
        skin.add("default", sp);
    }

    private void buildUi() {
        Table root = new Table();
        root.setFillParent(true);
        stage.addActor(root);

        PlayerProfile cur = ProfileStore.current();
        // Either a null profile or a profile with no callsign leaves the field empty, and show()
        // then focuses this field.
        callsignField = new TextField(cur != null && cur.callsign != null ? cur.callsign : "", skin);
        passwordField = new TextField("", skin);
        passwordField.setPasswordMode(true);
        // Password mode draws every character as '*' while getText() still returns the typed text.
        passwordField.setPasswordCharacter('*');
        // Enter в поле пароля — вход
        passwordField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override public void keyTyped(TextField f, char c) {
                // Both carriage return and line feed count as Enter, so either key code starts a
                // login.
                if (c == '\r' || c == '\n') login();
            }
        });
        errorLabel = new Label("", skin, "error");

        TextButton loginBtn = new TextButton("Войти", skin);
        loginBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { login(); }
        });
        TextButton registerBtn = new TextButton("Регистрация", skin);
        registerBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                // Registration goes through the same done() path as login, so an error shows the
                // same way and success opens the network the same way.
                done(ProfileStore.create(callsignField.getText(), passwordField.getText()));
            }
        });

        // сохранённые позывные
        Table known = new Table();
        known.top();
        // Each button captures its own final name, so a click fills in the callsign that belongs
        // to that row.
        for (final String name : ProfileStore.list()) {
            TextButton b = new TextButton(name, skin);
            b.addListener(new ClickListener() {
                @Override public void clicked(InputEvent e, float x, float y) {
                    callsignField.setText(name);
                    // Moving focus to the password lets the player type it right after picking a
                    // callsign.
                    stage.setKeyboardFocus(passwordField);
                }
            });
            known.add(b).fillX().height(30).pad(2).row();
        }
        ScrollPane knownScroll = new ScrollPane(known, skin);
        // The scroll bars stay visible, so the player can tell when the list runs past its height.
        knownScroll.setFadeScrollBars(false);

        Table btns = new Table();
        btns.add(loginBtn).width(170).height(38).padRight(8);
        btns.add(registerBtn).width(170).height(38);

        Table box = new Table();
        box.add(new Label("BIOTENSOR · ВХОД ОПЕРАТОРА", skin)).colspan(2).left().padBottom(16).row();
        box.add(new Label("Позывной:", skin)).left().padRight(8);
        box.add(callsignField).width(300).height(36).padBottom(8).row();
        box.add(new Label("Пароль:", skin)).left().padRight(8);
        box.add(passwordField).width(300).height(36).padBottom(12).row();
        box.add(btns).colspan(2).padBottom(8).row();
        box.add(errorLabel).colspan(2).left().padBottom(12).row();
        box.add(new Label("Профили на этом устройстве:", skin)).colspan(2).left().padBottom(4).row();
        // The list is fixed at 180 pixels high; with more profiles than fit, it scrolls instead of
        // growing the box.
        box.add(knownScroll).colspan(2).width(356).height(180).row();
        root.add(box).center();
    }

    private void login() {
        // The raw field text, untrimmed, goes to ProfileStore, which does all the checking.
        done(ProfileStore.login(callsignField.getText(), passwordField.getText()));
    }

    /** null — успех: профиль становится текущим; иначе показать сообщение. */
    private void done(String err) {
        // The message is shown and nothing else changes, so the fields keep their text for another
        // try.
        if (err != null) { errorLabel.setText(err); return; }
        // This relies on login or create having made the profile current; onLogin gets that
        // profile from ProfileStore.current().
        GameContext.onLogin(ProfileStore.current());
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.02f, 0.03f, 0.05f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    /**
     * Unlike the other screens, ESC does nothing here; every event falls through unhandled.
     */
    @Override public boolean keyDown(int keycode) { return false; }
    @Override public boolean keyUp(int keycode) { return false; }
    @Override public boolean keyTyped(char c) { return false; }
    @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }
    @Override public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean touchCancelled(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean scrolled(float amountX, float amountY) { return false; }
    @Override public boolean mouseMoved(int screenX, int screenY) { return false; }

    /**
     * The true argument centres the camera, so the form stays centred after a resize.
     */
    @Override public void resize(int width, int height) { stage.getViewport().update(width, height, true); }
    @Override public void pause() { }
    @Override public void resume() { }
    /**
     * Only input is released; the stage and skin are freed later in dispose().
     */
    @Override public void hide() { Gdx.input.setInputProcessor(null); }

    @Override
    public void dispose() {
        // The stage goes first; the skin then frees the font and every solid texture.
        stage.dispose();
        skin.dispose();
    }
}
