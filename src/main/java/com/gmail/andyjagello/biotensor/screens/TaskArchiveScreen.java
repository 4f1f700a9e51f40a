/*
 * Builds a task archive screen on the libGDX scene2d stage: a fixed-width list of tasks on the
 * left, filtered by faction, scope and completion state, and a scrolling detail text on the right.
 * show() must run before anything else, because it creates the stage, the skin and the widgets
 * that refreshList() and showDetail() read. Every filter change rebuilds the whole list from
 * TaskRegistry.all(). Clicking a row renders that task into the detail label. Completion marks and
 * status come from GameContext at the moment of each call. Both the ESC key and the back button
 * return to the profile screen.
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
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gmail.andyjagello.biotensor.GameContext;
import com.gmail.andyjagello.biotensor.GameText;
import com.gmail.andyjagello.biotensor.tasks.Task;
import com.gmail.andyjagello.biotensor.tasks.TaskRegistry;

/**
 * Архив задач.
 *
 * <p>Левая панель даёт список с фильтрами (фракция / область / статус),
 * правая — {@link ScrollPane} с деталями выбранной задачи (описание, критерии).</p>
 */
public class TaskArchiveScreen implements Screen, InputProcessor {

    /**
     * The first entry is the match-all wildcard that refreshList() checks by exact string. Every
     * other entry is compared with the task faction's enum constant name, so it must spell that
     * name exactly.
     */
    private static final String[] FACTIONS = {"ВСЕ", "VECTOR", "RESISTANCE", "AUTONOMOUS"};
    /**
     * As with FACTIONS, the first entry means no filter. The others are compared with the task's
     * scope string.
     */
    private static final String[] SCOPES = {"все", "node", "capsule"};

    /**
     * All widget fields stay null until show() runs, and hold the widgets of the most recent
     * show() call.
     */
    private Stage stage;
    private Skin skin;
    private Table listTable;
    private Label detailLabel;
    private SelectBox<String> factionBox;
    private SelectBox<String> scopeBox;
    private CheckBox doneBox;

    @Override
    public void show() {
        stage = new Stage(new ScreenViewport());
        createSkin();
        buildUi();
        // The stage comes first, so widgets get input before this screen's own keyDown. Keys the
        // stage does not consume, such as ESC, fall through to keyDown.
        InputMultiplexer mx = new InputMultiplexer();
        mx.addProcessor(stage);
        mx.addProcessor(this);
        Gdx.input.setInputProcessor(mx);
        // The select boxes already hold their first item, so this first fill shows every task
        // unless only the checkbox filter applies.
        refreshList();
    }

    /**
     * Returns a fallback default BitmapFont when the file is missing or generation throws, so the
     * skin always has a font. That fallback may lack glyphs outside its built-in set.
     */
    private BitmapFont createFont(String path, int size) {
        try {
            if (Gdx.files.internal(path).exists()) {
                FreeTypeFontGenerator g = new FreeTypeFontGenerator(Gdx.files.internal(path));
                FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
                p.size = size;
                // Only glyphs in this set are baked, so Cyrillic labels render only if
                // GameText.charset() includes them.
                p.characters = GameText.charset();
                BitmapFont f = g.generateFont(p);
                // The generated font keeps its own texture, so the generator can be released at
                // once.
                g.dispose();
                return f;
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "shrift: " + e.getMessage());
        }
        return new BitmapFont();
    }

    /**
     * Makes a 1x1 single-colour texture that scene2d stretches to any widget size. The pixmap is
     * freed once the texture has been created from it.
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
        // Registering the font in the skin lets skin.dispose() release it along with the skin's
        // other Disposable resources.
        skin.add("default-font", ui);

        Label.LabelStyle ls = new Label.LabelStyle();
        ls.font = ui;
        ls.fontColor = Color.WHITE;
        // Skin keys resources by type and name, so several styles can share the name "default"
        // without clashing. Widgets built with just the skin pick the one matching their class.
        skin.add("default", ls);
        Label.LabelStyle ds = new Label.LabelStyle();
        ds.font = ui;
        ds.fontColor = new Color(0.72f, 0.80f, 0.88f, 1f);
        // The detail label asks for this style by name in buildUi().
        skin.add("dim", ds);

        TextButton.TextButtonStyle bs = new TextButton.TextButtonStyle();
        bs.up = solid(new Color(0.18f, 0.30f, 0.45f, 1f));
        bs.over = solid(new Color(0.26f, 0.42f, 0.60f, 1f));
        bs.down = solid(new Color(0.14f, 0.24f, 0.36f, 1f));
        bs.font = ui;
        bs.fontColor = Color.WHITE;
        skin.add("default", bs);

        ScrollPane.ScrollPaneStyle sp = new ScrollPane.ScrollPaneStyle();
        sp.vScroll = solid(new Color(0.06f, 0.08f, 0.12f, 0.8f));
        sp.vScrollKnob = solid(new Color(0.35f, 0.48f, 0.65f, 0.9f));
        skin.add("default", sp);

        SelectBox.SelectBoxStyle sb = new SelectBox.SelectBoxStyle();
        sb.font = ui;
        sb.fontColor = Color.WHITE;
        sb.background = solid(new Color(0.05f, 0.07f, 0.12f, 1f));
        sb.scrollStyle = new ScrollPane.ScrollPaneStyle();
        sb.scrollStyle.background = solid(new Color(0.07f, 0.09f, 0.14f, 1f));
        sb.listStyle = new List.ListStyle();
        sb.listStyle.font = ui;
        sb.listStyle.fontColorSelected = Color.WHITE;
        sb.listStyle.fontColorUnselected = new Color(0.85f, 0.90f, 0.95f, 1f);
        sb.listStyle.selection = solid(new Color(0.20f, 0.40f, 0.70f, 1f));
        sb.listStyle.background = solid(new Color(0.07f, 0.09f, 0.14f, 1f));
        skin.add("default", sb);

        CheckBox.CheckBoxStyle cb = new CheckBox.CheckBoxStyle();
        cb.checkboxOff = solid(new Color(0.2f, 0.25f, 0.3f, 1f));
        cb.checkboxOn = solid(new Color(0.3f, 0.6f, 0.9f, 1f));
        cb.font = ui;
        cb.fontColor = Color.WHITE;
        skin.add("default", cb);
    }

    private void buildUi() {
        Table root = new Table();
        root.setFillParent(true);
        stage.addActor(root);

        factionBox = new SelectBox<>(skin);
        factionBox.setItems(new Array<>(FACTIONS));
        // Selection is made in the drop-down list, so listen for the change, not for clicks on the box.
        factionBox.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent e, Actor actor) { refreshList(); }
        });
        scopeBox = new SelectBox<>(skin);
        scopeBox.setItems(new Array<>(SCOPES));
        scopeBox.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent e, Actor actor) { refreshList(); }
        });
        doneBox = new CheckBox(" только решённые", skin);
        // CheckBox registers its own click listener in its constructor and that listener toggles
        // the state. Because listeners fire in the order added, isChecked() already holds the new
        // value when this one runs.
        doneBox.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { refreshList(); }
        });

        listTable = new Table();
        // Top alignment keeps a short list pinned under the filters instead of centred in the
        // pane.
        listTable.top();
        ScrollPane listScroll = new ScrollPane(listTable, skin);
        listScroll.setFadeScrollBars(false);

        detailLabel = new Label("Выбери задачу из списка.", skin, "dim");
        detailLabel.setWrap(true);
        ScrollPane detailScroll = new ScrollPane(detailLabel, skin);
        detailScroll.setFadeScrollBars(false);
        // Turning off horizontal scrolling makes the wrapped label take the pane's width and wrap
        // to it. Long texts then scroll only vertically.
        detailScroll.setScrollingDisabled(true, false);

        TextButton backBtn = new TextButton("Назад (ESC)", skin);
        backBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                GameContext.showProfile();
            }
        });

        Table top = new Table();
        top.add(new Label("Фракция:", skin)).padRight(4);
        top.add(factionBox).width(160).height(32).padRight(12);
        top.add(new Label("Область:", skin)).padRight(4);
        top.add(scopeBox).width(120).height(32).padRight(12);
        top.add(doneBox).padRight(12);
        top.add(backBtn).width(150).height(32);

        // colspan(2) spans the heading and the filter bar across both the list column and the
        // detail column below them.
        root.add(new Label("АРХИВ ЗАДАЧ · пакеты и пользовательские", skin)).left().pad(10).colspan(2).row();
        root.add(top).left().pad(6, 10, 10, 10).colspan(2).row();
        // The list keeps a fixed 430-pixel width, and the detail pane on its right takes all
        // remaining space.
        root.add(listScroll).width(430).fillY().pad(0, 10, 10, 10);
        root.add(detailScroll).expand().fill().pad(0, 10, 10, 6).row();
    }

    /**
     * Rebuilds rows from scratch without touching detailLabel, so a task filtered out of the list
     * can still be shown in the detail pane. For example, with faction VECTOR, scope "все" and the
     * checkbox unchecked, an unfinished VECTOR task of scope "node" appears as "[ ] " plus its
     * title.
     */
    private void refreshList() {
        listTable.clear();
        String fac = factionBox.getSelected();
        String sc = scopeBox.getSelected();
        for (Task t : TaskRegistry.all()) {
            if (!"ВСЕ".equals(fac) && !t.faction.name().equals(fac)) continue;
            // Calling equals on the selected value rather than on t.scope means a task whose scope
            // is null never matches a specific scope.
            if (!"все".equals(sc) && !sc.equals(t.scope)) continue;
            boolean done = GameContext.isTaskCompleted(t.id);
            if (doneBox.isChecked() && !done) continue;
            String mark = done ? "[x] " : "[ ] ";
            TextButton b = new TextButton(mark + t.title, skin);
            b.addListener(new ClickListener() {
                @Override public void clicked(InputEvent e, float x, float y) { showDetail(t); }
            });
            listTable.add(b).fillX().height(32).pad(2).row();
        }
        // An empty spacer row leaves a small gap below the last button.
        listTable.add(new Label("", skin)).height(8).row();
    }

    private void showDetail(Task t) {
        StringBuilder sb = new StringBuilder();
        sb.append(t.title).append('\n');
        sb.append("id: ").append(t.id).append('\n');
        sb.append("фракция: ").append(t.faction.getTitle())
                .append(" · область: ").append(t.scope)
                .append(" · эффект: ").append(t.effect).append('\n');
        sb.append("доверие: +").append(t.trustDelta).append('\n');
        // Completion is re-read here rather than taken from the list row, so the status is current
        // even if it changed since the list was built.
        sb.append(GameContext.isTaskCompleted(t.id) ? "СТАТУС: выполнена\n\n" : "СТАТУС: не выполнена\n\n");
        sb.append(t.brief).append("\n\nКритерии:\n").append(t.criteriaText());
        detailLabel.setText(sb.toString());
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.02f, 0.03f, 0.05f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Actions update before drawing, so hover and scroll changes appear in the same frame.
        stage.act(delta);
        stage.draw();
    }

    @Override
    public boolean keyDown(int keycode) {
        // Returns true to consume the key and mirror the back button.
        if (keycode == Input.Keys.ESCAPE) { GameContext.showProfile(); return true; }
        return false;
    }

    /**
     * Returning false from these handlers leaves every other event unhandled. This screen is the
     * last processor in the multiplexer.
     */
    @Override public boolean keyUp(int keycode) { return false; }
    @Override public boolean keyTyped(char c) { return false; }
    @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }
    @Override public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean touchCancelled(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean scrolled(float amountX, float amountY) { return false; }
    @Override public boolean mouseMoved(int screenX, int screenY) { return false; }

    /**
     * Passing true re-centres the camera, so the root table's fill-parent layout follows the new
     * window size.
     */
    @Override public void resize(int width, int height) { stage.getViewport().update(width, height, true); }
    @Override public void pause() { }
    @Override public void resume() { }
    /**
     * Hiding detaches all input but keeps the stage alive until dispose() runs.
     */
    @Override public void hide() { Gdx.input.setInputProcessor(null); }

    @Override
    public void dispose() {
        stage.dispose();
        skin.dispose();
    }
}
