/*
 * Battle setup: two choosers over the fighter scripts that FilePicker.listScripts() finds (the
 * packaged scripts/ folder and the player's ~/.biotensor/scripts/). "В бой" reads and parses both
 * files; a script that does not parse is reported and no battle starts. Otherwise it builds the
 * two FighterSpecs (palette from the "// palette:" header, else a default per side), runs the
 * battle, records its outcome for fighter A, which is the player's, and opens the replay.
 * "Эволюция" opens the evolution screen; "В сеть (ESC)" returns to the network.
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
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gmail.andyjagello.biotensor.GameContext;
import com.gmail.andyjagello.biotensor.GameText;
import com.gmail.andyjagello.biotensor.heraclitus.Ast;
import com.gmail.andyjagello.biotensor.sim.BattleSim;
import com.gmail.andyjagello.biotensor.sim.Evolution;
import com.gmail.andyjagello.biotensor.ui.FilePicker;
import com.gmail.andyjagello.biotensor.view.Palette;

/**
 * Настройка боя: выбор двух скриптов-бойцов и запуск.
 */
public class BattleSetupScreen implements Screen, InputProcessor {

    /**
     * Created anew on every show() and freed only in dispose(); hide() just detaches input, so the
     * stage outlives a hidden screen.
     */
    private Stage stage;
    /**
     * Owns the UI font and every texture made by solid(), so disposing the skin frees all of them
     * at once.
     */
    private Skin skin;
    /** Same order as the items of both choosers. */
    private java.util.List<FilePicker.ScriptEntry> scripts;
    /**
     * Both choosers hold the display names in the same order as scripts, so a selected index maps
     * straight to a ScriptEntry.
     */
    private SelectBox<String> boxA;
    private SelectBox<String> boxB;
    /**
     * Shared by buildUi, for the empty-list hint, and by spec, for read and parse errors; a
     * message stays until another one replaces it.
     */
    private Label errorLabel;

    @Override
    public void show() {
        // The stage must exist before buildUi adds actors, and the skin must exist before any
        // widget is built, so these three calls keep this order.
        stage = new Stage(new ScreenViewport());
        createSkin();
        buildUi();
        InputMultiplexer mx = new InputMultiplexer();
        // The stage comes first, so widgets see each event before this screen; keyDown here only
        // gets keys the stage left unhandled, such as ESC.
        mx.addProcessor(stage);
        mx.addProcessor(this);
        Gdx.input.setInputProcessor(mx);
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
                // The generator is only needed to rasterise; the font it returns keeps its own
                // glyph textures, so freeing the generator here is fine.
                g.dispose();
                return f;
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "shrift: " + e.getMessage());
        }
        // Reached when the file is absent or generation threw; the default bitmap font has no
        // Cyrillic glyphs, so Russian labels lose their letters.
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
        // The pixmap only feeds the upload into the texture, so it can be freed as soon as the
        // Texture is built.
        p.dispose();
        return new TextureRegionDrawable(new TextureRegion(t));
    }

    private void createSkin() {
        skin = new Skin();
        // Registered as "default-font", then reused by every style below, so all widgets share one
        // font instance.
        BitmapFont ui = createFont("fonts/OpenSans.ttf", 16);
        skin.add("default-font", ui);

        Label.LabelStyle ls = new Label.LabelStyle();
        ls.font = ui;
        ls.fontColor = Color.WHITE;
        skin.add("default", ls);
        // The "error" style is the one errorLabel picks by name in buildUi.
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

        // The drop-down part of a SelectBox is drawn from scrollStyle and listStyle, so both get
        // their own backgrounds and selection colours here.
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
    }

    private void buildUi() {
        Table root = new Table();
        root.setFillParent(true);
        stage.addActor(root);

        scripts = FilePicker.listScripts();
        Array<String> names = new Array<>();
        // Packaged scripts get a "[pack] " prefix, so a packaged script and a player script with
        // the same name can still be told apart in the list.
        for (FilePicker.ScriptEntry e : scripts) names.add((e.pack ? "[pack] " : "") + e.name);
        boxA = new SelectBox<>(skin);
        boxA.setItems(names);
        boxB = new SelectBox<>(skin);
        boxB.setItems(names);
        // по умолчанию — два разных бойца
        if (names.size > 1) boxB.setSelectedIndex(1);
        // When the list is empty the hint shows at once, and startBattle returns before it touches
        // either chooser.
        errorLabel = new Label(scripts.isEmpty() ? "Нет скриптов: положи .hrc в ~/.biotensor/scripts/" : "", skin, "error");

        TextButton fightBtn = new TextButton("В бой", skin);
        fightBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { startBattle(); }
        });
        TextButton evoBtn = new TextButton("Эволюция", skin);
        evoBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { GameContext.showEvolution(); }
        });
        TextButton backBtn = new TextButton("В сеть (ESC)", skin);
        backBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { GameContext.showNetwork(); }
        });

        Table btns = new Table();
        btns.add(fightBtn).width(160).height(36).padRight(6);
        btns.add(evoBtn).width(160).height(36).padRight(6);
        btns.add(backBtn).width(160).height(36);

        Table box = new Table();
        box.add(new Label("НАСТРОЙКА БОЯ АСТРОЦИТОВ", skin)).colspan(2).left().padBottom(14).row();
        box.add(new Label("Боец A (твой):", skin)).left().padRight(8);
        box.add(boxA).width(360).height(32).padBottom(8).row();
        box.add(new Label("Боец B:", skin)).left().padRight(8);
        box.add(boxB).width(360).height(32).padBottom(14).row();
        box.add(btns).colspan(2).padBottom(8).row();
        box.add(errorLabel).colspan(2).left().row();
        root.add(box).center();
    }

    private void startBattle() {
        // Without this guard, an empty chooser has no selected index to look up in scripts.
        if (scripts.isEmpty()) return;
        FilePicker.ScriptEntry ea = scripts.get(boxA.getSelectedIndex());
        FilePicker.ScriptEntry eb = scripts.get(boxB.getSelectedIndex());
        // Palette.defaults() entries 2 and 1 are used only when a script has no palette header; A
        // is always built and checked first.
        BattleSim.FighterSpec sa = spec(ea, ea.name, Palette.defaults().get(2));
        // Returning here means B is never read, so the label shows only A's error.
        if (sa == null) return;
        // имена бойцов в логе должны различаться
        BattleSim.FighterSpec sb = spec(eb, eb.name.equals(ea.name) ? eb.name + " (B)" : eb.name,
                Palette.defaults().get(1));
        if (sb == null) return;
        // The whole battle runs inside the click handler, before the replay screen opens.
        BattleSim.BattleLog log = new BattleSim(sa, sb).run();
        // Only winner 0, meaning fighter A, counts as a win for the player; any other winner value
        // is recorded as a loss.
        GameContext.recordBattle(log.winner == 0);
        // The log and both specs must be stored before showBattle, because the replay reads them
        // back through GameContext.
        GameContext.setLastBattle(log, sa, sb);
        GameContext.showBattle();
    }

    /** Reads and parses one script; null, with the error shown, when it cannot be used. */
    private BattleSim.FighterSpec spec(FilePicker.ScriptEntry e, String name, Palette fallback) {
        String source;
        try {
            // A read failure shows the exception message next to the script's plain name, without
            // the [pack] prefix.
            source = e.file.readString("UTF-8");
        } catch (Exception ex) {
            errorLabel.setText("Не читается " + e.name + ": " + ex.getMessage());
            return null;
        }
        // parseOrNull gives no detail, so the label can only say that the script does not parse.
        Ast.Program program = Evolution.parseOrNull(source);
        if (program == null) {
            errorLabel.setText("Скрипт " + e.name + " не разбирается: бой не начат.");
            return null;
        }
        BattleSim.FighterSpec s = new BattleSim.FighterSpec();
        s.name = name;
        s.program = program;
        // The palette is taken from the raw source text, so the header comment is read even though
        // the parser skips comments.
        Palette p = Palette.fromProgramSource(source);
        s.palette = p != null ? p : fallback;
        return s;
    }

    @Override
    public void render(float delta) {
        // The screen is cleared every frame before the stage draws, since the widgets do not cover
        // the whole window.
        Gdx.gl.glClearColor(0.02f, 0.03f, 0.05f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public boolean keyDown(int keycode) {
        // Returning true marks ESC as handled; any other key returns false and is left alone.
        if (keycode == Input.Keys.ESCAPE) { GameContext.showNetwork(); return true; }
        return false;
    }

    /**
     * This screen reacts only to ESC in keyDown; every other event returns false so nothing else
     * is consumed.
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
     * The true argument centres the camera, so the root table stays centred after a resize.
     */
    @Override public void resize(int width, int height) { stage.getViewport().update(width, height, true); }
    @Override public void pause() { }
    @Override public void resume() { }
    /**
     * Only input is detached here; the stage and skin stay alive until dispose().
     */
    @Override public void hide() { Gdx.input.setInputProcessor(null); }

    @Override
    public void dispose() {
        // The stage goes first; the skin then frees the font and the solid textures.
        stage.dispose();
        skin.dispose();
    }
}
