/*
 * A libGDX screen that shows the player's profile statistics as one scrolling block of text, with
 * an apoptosis toggle and a row of buttons that lead to other screens. show() creates a
 * pixel-based stage, builds a skin from a generated font and one-pixel colour drawables, and lays
 * out the widgets. It then routes input through a multiplexer: the stage gets each event first,
 * and this class only handles ESC. refresh() rebuilds the text from GameContext and the profile;
 * it runs after show() and after every action that changes a shown value.
 */
package com.gmail.andyjagello.biotensor.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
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
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gmail.andyjagello.biotensor.GameContext;
import com.gmail.andyjagello.biotensor.GameText;
import com.gmail.andyjagello.biotensor.player.PlayerStats;

import java.util.Locale;

/**
 * Экран "Профиль". Показывает статистику игрока из PlayerStats: задачи,
 * код, мир, бои астроцитов, ресурсы и доверие. Содержит переключатель
 * апоптоза узлов и кнопки перехода к другим экранам.
 */
public class ProfileScreen implements Screen, InputProcessor {

    /**
     * Created in show(); render, resize and dispose all assume show() has already run.
     */
    private Stage stage;
    private Skin skin;
    /**
     * This field and apoptosisBox are assigned in buildUi() and written by refresh(), so refresh()
     * must never run before buildUi().
     */
    private Label statsLabel;
    private CheckBox apoptosisBox;

    @Override
    public void show() {
        stage = new Stage(new ScreenViewport());
        createSkin();
        buildUi();
        // Order matters: the stage sees events first, and this screen's keyDown only receives what
        // the stage did not consume, such as an unfocused ESC press.
        InputMultiplexer mx = new InputMultiplexer();
        mx.addProcessor(stage);
        mx.addProcessor(this);
        Gdx.input.setInputProcessor(mx);
        // This runs after buildUi() so that statsLabel and apoptosisBox exist when it writes to
        // them.
        refresh();
    }

    /**
     * Returns a FreeType font generated at the given pixel size when the file exists. If the file
     * is missing or generation throws, it logs the message and returns libGDX's default bitmap
     * font, so the caller always gets a usable font. Glyphs are generated only for the characters
     * in GameText.charset().
     */
    private BitmapFont createFont(String path, int size) {
        try {
            if (Gdx.files.internal(path).exists()) {
                FreeTypeFontGenerator g = new FreeTypeFontGenerator(Gdx.files.internal(path));
                FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
                p.size = size;
                p.characters = GameText.charset();
                BitmapFont f = g.generateFont(p);
                // The generator can be freed once the font is built, because the generated font
                // holds its own glyph textures.
                g.dispose();
                return f;
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "shrift: " + e.getMessage());
        }
        return new BitmapFont();
    }

    /**
     * Builds a drawable from one pixel of colour c, which widgets stretch to any size. The pixmap
     * is disposed right after the upload, because the texture keeps its own copy on the GPU.
     */
    private TextureRegionDrawable solid(Color c) {
        Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        p.setColor(c);
        p.fill();
        Texture t = new Texture(p);
        // Named by its GL handle, unique while it lives, so skin.dispose() frees it too.
        skin.add("solid-" + t.getTextureObjectHandle(), t);
        p.dispose();
        return new TextureRegionDrawable(new TextureRegion(t));
    }

    private void createSkin() {
        skin = new Skin();
        BitmapFont ui = createFont("fonts/OpenSans.ttf", 16);
        // Registering the font in the skin means skin.dispose() frees it.
        skin.add("default-font", ui);

        Label.LabelStyle ls = new Label.LabelStyle();
        ls.font = ui;
        ls.fontColor = Color.WHITE;
        skin.add("default", ls);
        Label.LabelStyle ds = new Label.LabelStyle();
        ds.font = ui;
        ds.fontColor = new Color(0.72f, 0.80f, 0.88f, 1f);
        // The dimmer label style is used for the statistics text.
        skin.add("dim", ds);

        TextButton.TextButtonStyle bs = new TextButton.TextButtonStyle();
        bs.up = solid(new Color(0.20f, 0.35f, 0.50f, 1f));
        bs.over = solid(new Color(0.28f, 0.45f, 0.62f, 1f));
        bs.down = solid(new Color(0.15f, 0.26f, 0.38f, 1f));
        bs.font = ui;
        bs.fontColor = Color.WHITE;
        skin.add("default", bs);

        CheckBox.CheckBoxStyle cb = new CheckBox.CheckBoxStyle();
        TextureRegionDrawable off = solid(new Color(0.20f, 0.25f, 0.30f, 1f));
        TextureRegionDrawable on = solid(new Color(0.30f, 0.60f, 0.90f, 1f));
        // A one-pixel region reports a 1x1 minimum size, so without these minimums the checkbox
        // square would be almost invisible.
        off.setMinWidth(20f);
        off.setMinHeight(20f);
        on.setMinWidth(20f);
        on.setMinHeight(20f);
        cb.checkboxOff = off;
        cb.checkboxOn = on;
        cb.font = ui;
        cb.fontColor = Color.WHITE;
        skin.add("default", cb);

        // Only a vertical bar and knob are styled, matching the pane below, which scrolls
        // vertically only.
        ScrollPane.ScrollPaneStyle sp = new ScrollPane.ScrollPaneStyle();
        sp.vScroll = solid(new Color(0.06f, 0.08f, 0.12f, 0.8f));
        sp.vScrollKnob = solid(new Color(0.35f, 0.48f, 0.65f, 0.9f));
        skin.add("default", sp);
    }

    private void buildUi() {
        Table root = new Table();
        root.setFillParent(true);
        stage.addActor(root);

        statsLabel = new Label("", skin, "dim");
        ScrollPane statsScroll = new ScrollPane(statsLabel, skin);
        // Scroll bars stay visible at all times instead of fading out. Horizontal scrolling is
        // disabled, so the text is moved only up and down.
        statsScroll.setFadeScrollBars(false);
        statsScroll.setScrollingDisabled(true, false);

        apoptosisBox = new CheckBox(" апоптоз узлов включён (гибель офлайн-узлов без нейротрофина)", skin);
        // The listener is not attached yet, so setting the initial state here fires no change
        // event.
        apoptosisBox.setChecked(GameContext.apoptosisEnabled());
        apoptosisBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The new value is written to GameContext first, so that refresh() shows the
                // updated ВКЛ/ВЫКЛ line.
                GameContext.setApoptosisEnabled(apoptosisBox.isChecked());
                refresh();
            }
        });

        TextButton editorBtn = new TextButton("Редактор задач", skin);
        editorBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                GameContext.showTaskEditor();
            }
        });
        TextButton archiveBtn = new TextButton("Архив задач", skin);
        archiveBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                GameContext.showTaskArchive();
            }
        });
        TextButton sandboxBtn = new TextButton("Песочница", skin);
        sandboxBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                GameContext.showSandbox();
            }
        });
        TextButton buyNtBtn = new TextButton("Купить NT (10 кр -> 20 NT)", skin);
        buyNtBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                // A purchase happens only when credits are at least 10. For example, 15 credits
                // become 5 and neurotrophin grows by 20. Below 10 the click does nothing and the
                // text is not refreshed.
                if (GameContext.credits() >= 10) {
                    GameContext.addCredits(-10);
                    GameContext.addNeurotrophin(20);
                    refresh();
                }
            }
        });
        TextButton backBtn = new TextButton("В сеть (ESC)", skin);
        backBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                GameContext.showNetwork();
            }
        });

        // The widths are fixed in pixels and the row never wraps: 3×220 + 260 + 160 + 4×6 padding
        // = 1104 pixels wide.
        Table btns = new Table();
        btns.add(editorBtn).width(220).height(36).padRight(6);
        btns.add(archiveBtn).width(220).height(36).padRight(6);
        btns.add(sandboxBtn).width(220).height(36).padRight(6);
        btns.add(buyNtBtn).width(260).height(36).padRight(6);
        btns.add(backBtn).width(160).height(36);

        root.add(new Label("ПРОФИЛЬ ОПЕРАТОРА", skin)).left().pad(10).fillX().row();
        // The statistics pane expands to fill the space the title, checkbox and button row leave
        // free.
        root.add(statsScroll).expand().fill().pad(6, 10, 6, 10).row();
        root.add(apoptosisBox).left().pad(6, 10, 6, 10).row();
        root.add(btns).left().pad(10).row();
    }

    /**
     * Rebuilds the whole text on every call from the current profile and GameContext values;
     * nothing is cached between calls.
     */
    private void refresh() {
        PlayerStats st = GameContext.getProfile().stats;
        StringBuilder sb = new StringBuilder();
        sb.append("позывной: ").append(GameContext.getProfile().callsign).append("\n\n");

        sb.append("ЗАДАЧИ\n");
        sb.append("  Вектор: ").append(st.tasksVector)
                .append(" · Сопротивление: ").append(st.tasksResistance)
                .append(" · Автономные: ").append(st.tasksAutonomous).append('\n');
        sb.append("  проверок: ").append(st.checkAttempts)
                .append(" (провалов ").append(st.checkFails).append(")\n\n");

        sb.append("КОД (ГЕРАКЛИТ)\n");
        sb.append("  запусков: ").append(st.runs)
                .append(" · утверждений: ").append(st.statementsExecuted).append('\n');
        sb.append("  ошибок разбора: ").append(st.parseErrors)
                .append(" · запросов '?': ").append(st.queries).append("\n\n");

        sb.append("МИР\n");
        sb.append("  вылечено: ").append(st.heals)
                .append(" · взломано: ").append(st.hacks)
                .append(" · сожжено: ").append(st.burns).append('\n');
        sb.append("  перегрузок видно: ").append(st.overloadsSeen)
                .append(" · погибло (апоптоз): ").append(st.deaths).append("\n\n");

        sb.append("БОИ АСТРОЦИТОВ\n");
        sb.append("  боёв: ").append(st.battles)
                .append(" · побед: ").append(st.battleWins).append("\n\n");

        sb.append("РЕСУРСЫ\n");
        // %.0f rounds to whole numbers, so 12.6 credits show as 13. Locale.US keeps the digits the
        // same whatever the device locale is.
        sb.append(String.format(Locale.US, "  кредиты %.0f · нейротрофин %.0f\n", GameContext.credits(), GameContext.neurotrophin()));
        sb.append("  настройка: апоптоз ")
                .append(GameContext.apoptosisEnabled() ? "ВКЛ" : "ВЫКЛ").append("\n\n");

        sb.append("ДОВЕРИЕ\n  ").append(GameContext.trustSummary()).append('\n');

        statsLabel.setText(sb.toString());
        // After a toggle the box already matches, so libGDX's setChecked returns early and fires
        // nothing. If the setting changed elsewhere, the change event writes the same value back
        // and calls refresh() once more, which then matches and stops.
        apoptosisBox.setChecked(GameContext.apoptosisEnabled());
    }

    @Override
    public void render(float delta) {
        // The screen is cleared to a near-black blue each frame before the stage draws over it.
        Gdx.gl.glClearColor(0.02f, 0.03f, 0.05f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.ESCAPE) {
            GameContext.showNetwork();
            // Returning true marks ESC as handled by this screen.
            return true;
        }
        // Other keys are left unhandled; the remaining InputProcessor methods below likewise
        // return false and pass everything on.
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public void resize(int width, int height) {
        // Passing true centres the camera, so the stage's origin stays at the window's bottom-left
        // after a resize.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
        // The multiplexer built in show() is dropped, so this screen stops receiving input once
        // another screen is active; show() installs a new one.
        Gdx.input.setInputProcessor(null);
    }

    @Override
    public void dispose() {
        // Frees the stage's resources and everything registered in the skin, including the font.
        stage.dispose();
        skin.dispose();
    }
}
