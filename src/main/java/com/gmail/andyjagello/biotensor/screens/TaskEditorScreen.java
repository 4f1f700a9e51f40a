/*
 * Task editor: the catalogue on the left, one row per task from TaskRegistry.all() with custom
 * tasks marked, and the load errors under it; the definition of the chosen task as JSON text on
 * the right. "Новая" fills the text with a fresh definition that shows every field of JsonTask and
 * one check; "Сохранить" parses the text as a JsonTask and hands it to TaskRegistry.saveCustom;
 * "Удалить" calls TaskRegistry.deleteCustom for the shown task. Their messages appear in the status
 * line and the list is rebuilt after each change. ESC and "Назад (ESC)" return to the profile.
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
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gmail.andyjagello.biotensor.GameContext;
import com.gmail.andyjagello.biotensor.GameText;
import com.gmail.andyjagello.biotensor.tasks.JsonCheck;
import com.gmail.andyjagello.biotensor.tasks.JsonRig;
import com.gmail.andyjagello.biotensor.tasks.JsonTask;
import com.gmail.andyjagello.biotensor.tasks.Task;
import com.gmail.andyjagello.biotensor.tasks.TaskRegistry;

/**
 * Редактор задач каталога (JSON).
 */
public class TaskEditorScreen implements Screen, InputProcessor {

    /**
     * Created anew on every show(); dispose() frees it, and hide() only releases input.
     */
    private Stage stage;
    private Skin skin;
    /**
     * Holds one button per task; refreshList clears and refills it after every change.
     */
    private Table listTable;
    /**
     * Lists the registry's load errors under the catalogue; wrapped to the 420-pixel column set in
     * buildUi.
     */
    private Label errorsLabel;
    /**
     * Shows the outcome of the last action: a hint, a JSON error, a registry message or a
     * confirmation.
     */
    private Label statusLabel;
    /**
     * Holds the JSON text that save() parses; nothing in it is checked until Save is pressed.
     */
    private TextArea editor;
    /** Id of the task whose definition is in the editor; null for a new one. */
    private String shownId;
    /**
     * Prototypes off, so every field is written, defaults and nulls included, and the player sees
     * the whole definition.
     */
    private final Json json = new Json();

    @Override
    public void show() {
        // This must be set before the first toJson, in showTask or newTask, so the editor shows
        // every field.
        json.setUsePrototypes(false);
        stage = new Stage(new ScreenViewport());
        // The skin must exist before buildUi, and listTable must exist before refreshList fills
        // it, so these calls keep this order.
        createSkin();
        buildUi();
        InputMultiplexer mx = new InputMultiplexer();
        // The stage comes first so the text area gets keys; this screen sees only what the stage
        // leaves unhandled, and the editor listener forwards ESC as well.
        mx.addProcessor(stage);
        mx.addProcessor(this);
        Gdx.input.setInputProcessor(mx);
        refreshList();
    }

    /**
     * FreeType font for the glyphs in GameText.charset(); falls back to libGDX's default bitmap
     * font when the file is missing or generation throws.
     */
    private BitmapFont createFont(String path, int size) {
        try {
            if (Gdx.files.internal(path).exists()) {
                FreeTypeFontGenerator g = new FreeTypeFontGenerator(Gdx.files.internal(path));
                FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
                p.size = size;
                p.characters = GameText.charset();
                BitmapFont f = g.generateFont(p);
                // The generated font keeps its own glyph textures, so the generator can be freed
                // right away.
                g.dispose();
                return f;
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "shrift: " + e.getMessage());
        }
        // This fallback has no Cyrillic glyphs, so the Russian labels lose their letters.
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
        // The pixmap only carries pixels into the texture and is freed once the upload is done.
        p.dispose();
        return new TextureRegionDrawable(new TextureRegion(t));
    }

    private void createSkin() {
        skin = new Skin();
        BitmapFont ui = createFont("fonts/OpenSans.ttf", 16);
        skin.add("default-font", ui);

        Label.LabelStyle ls = new Label.LabelStyle();
        ls.font = ui;
        ls.fontColor = Color.WHITE;
        skin.add("default", ls);
        Label.LabelStyle ds = new Label.LabelStyle();
        ds.font = ui;
        ds.fontColor = new Color(0.72f, 0.80f, 0.88f, 1f);
        // The "dim" style is used only by statusLabel.
        skin.add("dim", ds);
        Label.LabelStyle es = new Label.LabelStyle();
        es.font = ui;
        es.fontColor = new Color(1f, 0.45f, 0.45f, 1f);
        skin.add("error", es);

        TextButton.TextButtonStyle bs = new TextButton.TextButtonStyle();
        bs.up = solid(new Color(0.18f, 0.30f, 0.45f, 1f));
        bs.over = solid(new Color(0.26f, 0.42f, 0.60f, 1f));
        bs.down = solid(new Color(0.14f, 0.24f, 0.36f, 1f));
        bs.font = ui;
        bs.fontColor = Color.WHITE;
        skin.add("default", bs);

        // The TextArea looks up this TextFieldStyle by the "default" name, so it also sets the
        // editor's text colour, cursor and background.
        TextField.TextFieldStyle ta = new TextField.TextFieldStyle();
        ta.font = ui;
        ta.fontColor = new Color(0.8f, 0.95f, 0.85f, 1f);
        ta.cursor = solid(new Color(0.9f, 0.9f, 1f, 1f));
        // A 2-pixel minimum keeps the cursor visible; the 1x1 drawable would otherwise draw one
        // pixel wide.
        ta.cursor.setMinWidth(2f);
        ta.selection = solid(new Color(0.2f, 0.4f, 0.7f, 0.5f));
        ta.background = solid(new Color(0.05f, 0.07f, 0.12f, 1f));
        skin.add("default", ta);

        ScrollPane.ScrollPaneStyle sp = new ScrollPane.ScrollPaneStyle();
        sp.vScroll = solid(new Color(0.06f, 0.08f, 0.12f, 0.8f));
        sp.vScrollKnob = solid(new Color(0.35f, 0.48f, 0.65f, 0.9f));
        skin.add("default", sp);
    }

    private void buildUi() {
        Table root = new Table();
        root.setFillParent(true);
        stage.addActor(root);

        listTable = new Table();
        listTable.top();
        ScrollPane listScroll = new ScrollPane(listTable, skin);
        listScroll.setFadeScrollBars(false);
        errorsLabel = new Label("", skin, "error");
        // With wrap on, long messages break at the width given to this cell instead of widening
        // the left column.
        errorsLabel.setWrap(true);

        editor = new TextArea("", skin);
        // Twenty-four rows give the area its preferred height inside the scroll pane.
        editor.setPrefRows(24);
        // Текстовое поле забирает все клавиши, поэтому ESC ловим и на нём
        editor.addListener(new InputListener() {
            // Only ESC is acted on, by the screen's keyDown; every other key returns false here,
            // so typing still reaches the text area.
            @Override public boolean keyDown(InputEvent event, int keycode) { return TaskEditorScreen.this.keyDown(keycode); }
        });
        ScrollPane editorScroll = new ScrollPane(editor, skin);
        editorScroll.setFadeScrollBars(false);
        // Only vertical scrolling is kept, so the area keeps the pane's width and long text
        // scrolls down.
        editorScroll.setScrollingDisabled(true, false);
        statusLabel = new Label("Выбери задачу или нажми «Новая».", skin, "dim");

        TextButton newBtn = new TextButton("Новая", skin);
        newBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { newTask(); }
        });
        TextButton saveBtn = new TextButton("Сохранить", skin);
        saveBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { save(); }
        });
        TextButton deleteBtn = new TextButton("Удалить", skin);
        deleteBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { delete(); }
        });
        TextButton backBtn = new TextButton("Назад (ESC)", skin);
        backBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { GameContext.showProfile(); }
        });

        Table btns = new Table();
        btns.add(newBtn).width(140).height(34).padRight(6);
        btns.add(saveBtn).width(140).height(34).padRight(6);
        btns.add(deleteBtn).width(140).height(34).padRight(6);
        btns.add(backBtn).width(150).height(34);

        Table left = new Table();
        left.add(listScroll).expand().fill().row();
        left.add(errorsLabel).width(420).left().padTop(6).row();

        Table right = new Table();
        right.add(editorScroll).expand().fill().row();
        right.add(statusLabel).left().padTop(6).row();
        right.add(btns).left().padTop(6).row();

        root.add(new Label("РЕДАКТОР ЗАДАЧ · каталог и пользовательские (JSON)", skin)).left().pad(10).colspan(2).row();
        // The left column is fixed at 430 pixels; the editor takes all the remaining width and
        // height.
        root.add(left).width(430).fillY().expandY().pad(0, 10, 10, 10);
        root.add(right).expand().fill().pad(0, 10, 10, 10).row();
    }

    /** Rebuilds the rows and the load errors from the registry. */
    private void refreshList() {
        // Clearing first stops a second call from stacking a duplicate row for every task.
        listTable.clear();
        for (Task t : TaskRegistry.all()) {
            // A final copy for the listener, so each row opens its own task.
            final String id = t.id;
            // isCustom is asked per id, so the mark follows the registry and not the row order.
            String mark = TaskRegistry.isCustom(id) ? "[свой] " : "";
            TextButton b = new TextButton(mark + t.title + " · " + id, skin);
            b.addListener(new ClickListener() {
                @Override public void clicked(InputEvent e, float x, float y) { showTask(id); }
            });
            listTable.add(b).fillX().height(32).pad(2).row();
        }
        StringBuilder sb = new StringBuilder();
        for (String err : TaskRegistry.getLoadErrors()) sb.append(err).append('\n');
        // With no load errors the label is empty, so the heading does not appear.
        errorsLabel.setText(sb.length() == 0 ? "" : "Ошибки загрузки:\n" + sb);
    }

    private void showTask(String id) {
        JsonTask def = TaskRegistry.rawOf(id);
        // An id the registry cannot resolve leaves the editor, shownId and status untouched.
        if (def == null) return;
        shownId = id;
        // toJson writes compact JSON, prettyPrint indents it with tabs, and each tab then becomes
        // two spaces.
        editor.setText(json.prettyPrint(json.toJson(def)).replace("\t", "  "));
        // The cursor goes back to the start, so the view opens at the top of the definition.
        editor.setCursorPosition(0);
        statusLabel.setText(TaskRegistry.isCustom(id) ? "Пользовательская задача " + id : "Задача каталога " + id);
    }

    /** Заготовка новой задачи: все поля JsonTask и одна проверка. */
    private void newTask() {
        JsonTask def = new JsonTask();
        // Saving the template unchanged creates a custom task with the id my_task.
        def.id = "my_task";
        def.title = "Новая задача";
        def.brief = "Соедини A и B.";
        def.seed = "A.\nB.\n";
        // An empty rig is serialised with all its default fields, since prototypes are off, so the
        // template shows them too.
        def.rig = new JsonRig();
        JsonCheck c = new JsonCheck();
        c.type = "graph_link_exists";
        c.ref = "A>B";
        def.checks = new JsonCheck[] { c };
        // With shownId null, Delete refuses until this template has been saved under an id.
        shownId = null;
        editor.setText(json.prettyPrint(json.toJson(def)).replace("\t", "  "));
        editor.setCursorPosition(0);
        statusLabel.setText("Новая задача: измени поля и нажми «Сохранить».");
    }

    private void save() {
        JsonTask def;
        try {
            // Any syntax or mapping error lands here, and the status line shows the parser's
            // message as it is.
            def = json.fromJson(JsonTask.class, editor.getText());
        } catch (Exception e) {
            statusLabel.setText("Ошибка JSON: " + e.getMessage());
            return;
        }
        // saveCustom returns null on success or a message, which is shown as it is, and then
        // nothing else changes.
        String err = TaskRegistry.saveCustom(def);
        if (err != null) { statusLabel.setText(err); return; }
        // The saved id becomes the shown one, so a Delete right after saving targets this task.
        shownId = def.id;
        statusLabel.setText("Сохранено: " + def.id);
        refreshList();
    }

    private void delete() {
        // Without a shown task there is no id to hand to the registry.
        if (shownId == null) { statusLabel.setText("Сначала выбери задачу в списке."); return; }
        // Whether this task can be deleted is up to the registry; its message, if any, replaces
        // the status.
        String err = TaskRegistry.deleteCustom(shownId);
        statusLabel.setText(err != null ? err : "Удалено: " + shownId);
        // shownId is cleared only after a successful delete, so a refused one can be retried.
        if (err == null) shownId = null;
        // The list is rebuilt even after a refusal, so it always matches the registry.
        refreshList();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.02f, 0.03f, 0.05f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public boolean keyDown(int keycode) {
        // Reached both through the input multiplexer and through the editor's own listener, so ESC
        // works while the text area has focus.
        if (keycode == Input.Keys.ESCAPE) { GameContext.showProfile(); return true; }
        return false;
    }

    @Override public boolean keyUp(int keycode) { return false; }
    @Override public boolean keyTyped(char c) { return false; }
    @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }
    @Override public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean touchCancelled(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean scrolled(float amountX, float amountY) { return false; }
    @Override public boolean mouseMoved(int screenX, int screenY) { return false; }

    @Override public void resize(int width, int height) { stage.getViewport().update(width, height, true); }
    @Override public void pause() { }
    @Override public void resume() { }
    /**
     * Only input is released; the stage and skin stay until dispose().
     */
    @Override public void hide() { Gdx.input.setInputProcessor(null); }

    @Override
    public void dispose() {
        // The stage goes first; the skin then frees the font and every solid texture.
        stage.dispose();
        skin.dispose();
    }
}
