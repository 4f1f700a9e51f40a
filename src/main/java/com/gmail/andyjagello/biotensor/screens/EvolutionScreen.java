/*
 * Runs an interactive genetic search over bot scripts and shows its progress. `show` seeds a
 * population of genomes, and each generation step runs paired fitness battles and records strong
 * genomes in a session hall. It then breeds the next population and redraws the text panels. The
 * session hall is kept only in this screen, while the all-time table lives in the player profile
 * and is trimmed to five entries on every step. Buttons and keys can start or stop automatic
 * stepping, step once, replay the two leading genomes in a battle, or write a leader's source to
 * an external .hrc file.
 */
package com.gmail.andyjagello.biotensor.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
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
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gmail.andyjagello.biotensor.GameContext;
import com.gmail.andyjagello.biotensor.GameText;
import com.gmail.andyjagello.biotensor.player.PlayerProfile;
import com.gmail.andyjagello.biotensor.sim.BattleSim;
import com.gmail.andyjagello.biotensor.sim.Evolution;
import com.gmail.andyjagello.biotensor.view.Palette;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Экран эволюции: популяция из 1000 ботов, парные бои для оценки фитнеса,
 * зал славы сессии и турнирная таблица профиля с экспортом в .hrc.
 */
public class EvolutionScreen implements Screen, InputProcessor {

    /**
     * Tuning constants: `FITNESS_SECONDS` goes to `evaluatePaired` and `MUT_RATE` and
     * `ELITE_FRACTION` go to `nextGeneration`. All four are echoed in the status text, so changing
     * one changes both the run and the display.
     */
    private static final int POP_SIZE = 1000;
    private static final double ELITE_FRACTION = 0.20;
    private static final double MUT_RATE = 0.35;
    private static final double FITNESS_SECONDS = 45.0;

    private Stage stage;
    private Skin skin;
    /**
     * A fixed seed gives the same random sequence every time the screen is created, so a run
     * depends only on the seeds and the button presses.
     */
    private final Random rnd = new Random(777);
    /**
     * This list is replaced wholesale by `nextGeneration` on every step, so never keep a reference
     * to it across steps.
     */
    private List<Evolution.Genome> pop = new ArrayList<Evolution.Genome>();
    /**
     * Session-only leaderboard of at most five genomes, sorted by `career` in descending order; it
     * is rebuilt from the current population on every step.
     */
    private final List<Evolution.Genome> hall = new ArrayList<Evolution.Genome>();
    private int generation = 0;
    private boolean running = false;
    /**
     * Seconds left until the next automatic step. It starts at 0, so the first frame after
     * starting evolves immediately.
     */
    private double genTimer = 0;

    private Label statusLabel;
    private Label hallLabel;
    private TextArea bestView;
    private TextButton runBtn;

    @Override
    public void show() {
        stage = new Stage(new ScreenViewport());
        createSkin();

        // The population must exist before `refreshUi`, which reads it to find the leader and fill
        // the source view.
        seedPopulation();

        buildUi();
        // The stage is added first, so widgets see input before this screen's `keyDown` does.
        InputMultiplexer mux = new InputMultiplexer();
        mux.addProcessor(stage);
        mux.addProcessor(this);
        Gdx.input.setInputProcessor(mux);

        refreshUi();
    }

    private void seedPopulation() {
        pop.clear();
        // семена: встроенные боты + мутации
        List<Evolution.Genome> seeds = new ArrayList<Evolution.Genome>();
        String[] files = {"bot_aggressor", "bot_turtler", "bot_duelist"};
        for (String f : files) {
            FileHandle fh = Gdx.files.internal("scripts/" + f + ".hrc");
            if (fh.exists()) {
                Evolution.Genome g = Evolution.fromSource(fh.readString("UTF-8"));
                g.label = f;
                seeds.add(g);
            }
        }
        // With the three scripts present, `elites` is 3, and they enter the population unmutated.
        int elites = Math.min(seeds.size(), POP_SIZE);
        for (int i = 0; i < elites; i++) pop.add(seeds.get(i));
        int idx = 0;
        // The target is min(300, 1000/3 = 333) = 300, so 297 mutants are made, cycling through the
        // seeds as 0,1,2,0… Without any seed this loop is skipped.
        while (pop.size() < Math.min(300, POP_SIZE / 3) && !seeds.isEmpty()) {
            Evolution.Genome g = Evolution.mutate(seeds.get(idx % seeds.size()), rnd, 0.30);
            g.label = "mut0";
            pop.add(g);
            idx++;
        }
        // The rest, 700 genomes (or all 1000 when no seed file exists), are random genomes
        // labelled "rnd0".
        while (pop.size() < POP_SIZE) {
            Evolution.Genome g = Evolution.random(rnd);
            g.label = "rnd0";
            pop.add(g);
        }
    }

    /** Генерация шрифта из TTF; fallback — BitmapFont по умолчанию. */
    private BitmapFont createFont(String path, int size) {
        // Any failure during generation is logged and falls through to the library's default font,
        // so this method never returns null.
        try {
            if (Gdx.files.internal(path).exists()) {
                FreeTypeFontGenerator gen = new FreeTypeFontGenerator(Gdx.files.internal(path));
                FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
                p.size = size;
                p.characters = GameText.charset();
                BitmapFont f = gen.generateFont(p);
                // The generator is disposed as soon as the font is built; the returned font must
                // outlive it and is owned by the caller.
                gen.dispose();
                return f;
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "Не удалось сгенерировать шрифт " + path + ": " + e.getMessage());
        }
        return new BitmapFont();
    }

    /** TextureRegionDrawable из однотонной текстуры 1x1. */
    private TextureRegionDrawable solidDrawable(Color color) {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(color);
        pm.fill();
        Texture t = new Texture(pm);
        // Named by its GL handle, unique while it lives, so skin.dispose() frees it too.
        skin.add("solid-" + t.getTextureObjectHandle(), t);
        // The texture is uploaded from the pixmap, so the pixmap can be freed right away.
        pm.dispose();
        return new TextureRegionDrawable(new TextureRegion(t));
    }

    private void createSkin() {
        skin = new Skin();
        // Основной шрифт — OpenSans, для исходников — Ubuntu Mono (моноширинный), если он есть.
        BitmapFont uiFont = createFont("fonts/OpenSans.ttf", 16);
        // If the monospace TTF is missing, the source view uses the UI font at size 15 instead.
        BitmapFont monoFont = Gdx.files.internal("fonts/UbuntuMono[wght].ttf").exists()
                ? createFont("fonts/UbuntuMono[wght].ttf", 15)
                : createFont("fonts/OpenSans.ttf", 15);

        // Микро-текстуры под кнопку и поле ввода (однотонные 1x1).
        TextureRegionDrawable btnUp     = solidDrawable(new Color(0.20f, 0.35f, 0.50f, 1f));
        TextureRegionDrawable btnOver   = solidDrawable(new Color(0.28f, 0.45f, 0.62f, 1f));
        TextureRegionDrawable btnDown   = solidDrawable(new Color(0.15f, 0.26f, 0.38f, 1f));
        TextureRegionDrawable fieldBg   = solidDrawable(new Color(0.05f, 0.07f, 0.12f, 1f));
        TextureRegionDrawable cursorDr  = solidDrawable(new Color(0.9f,  0.9f,  1.0f, 1f));
        TextureRegionDrawable selectDr  = solidDrawable(new Color(0.2f,  0.4f,  0.7f, 0.5f));

        // Style names registered here ("default", "dim", "area") are looked up by name in
        // `buildUi`; renaming one breaks widget construction there.
        skin.add("default-font", uiFont);
        skin.add("mono-font", monoFont);

        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = uiFont;
        labelStyle.fontColor = Color.WHITE;
        skin.add("default", labelStyle);

        Label.LabelStyle dimLabelStyle = new Label.LabelStyle();
        dimLabelStyle.font = uiFont;
        dimLabelStyle.fontColor = new Color(0.7f, 0.78f, 0.86f, 1f);
        skin.add("dim", dimLabelStyle);

        TextButton.TextButtonStyle btnStyle = new TextButton.TextButtonStyle();
        btnStyle.up = btnUp;
        btnStyle.over = btnOver;
        btnStyle.down = btnDown;
        btnStyle.font = uiFont;
        btnStyle.fontColor = Color.WHITE;
        skin.add("default", btnStyle);

        // Поле исходника лучшего: моноширинный шрифт на тёмном фоне.
        TextField.TextFieldStyle taStyle = new TextField.TextFieldStyle();
        taStyle.font = monoFont;
        taStyle.fontColor = new Color(0.8f, 0.95f, 0.85f, 1f);
        taStyle.cursor = cursorDr;
        taStyle.selection = selectDr;
        taStyle.background = fieldBg;
        skin.add("area", taStyle);

        // ScrollPane — видимая вертикальная полоса прокрутки.
        ScrollPane.ScrollPaneStyle spStyle = new ScrollPane.ScrollPaneStyle();
        spStyle.vScroll = solidDrawable(new Color(0.06f, 0.08f, 0.12f, 0.8f));
        spStyle.vScrollKnob = solidDrawable(new Color(0.35f, 0.48f, 0.65f, 0.9f));
        skin.add("default", spStyle);
    }

    private void buildUi() {
        Table root = new Table();
        root.setFillParent(true);
        stage.addActor(root);

        statusLabel = new Label("", skin);
        hallLabel = new Label("", skin, "dim");
        bestView = new TextArea("", skin, "area");
        bestView.setPrefRows(18);
        // Disabled makes the source view read-only; users can scroll it but not edit it.
        bestView.setDisabled(true);

        ScrollPane bestScroll = new ScrollPane(bestView, skin);
        // Scroll bars stay permanently visible instead of fading out.
        bestScroll.setFadeScrollBars(false);

        runBtn = new TextButton("Старт эволюции", skin);
        runBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                // Same toggle as the Space key in `keyDown`; both must keep the button text in
                // step with `running`.
                running = !running;
                runBtn.setText(running ? "Стоп" : "Старт эволюции");
            }
        });
        TextButton stepBtn = new TextButton("+ поколение", skin);
        stepBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { stepGeneration(); }
        });
        TextButton watchBtn = new TextButton("Бой лучших", skin);
        watchBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { watchBest(); }
        });
        TextButton exportBtn = new TextButton("Экспорт .hrc", skin);
        exportBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { exportBest(); }
        });
        TextButton backBtn = new TextButton("Назад (ESC)", skin);
        backBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { GameContext.showBattleSetup(); }
        });

        Table left = new Table();
        left.top();
        left.add(statusLabel).left().fillX().padBottom(10).row();
        left.add(hallLabel).left().fillX().top().expandY();
        left.row();

        Table buttons = new Table();
        buttons.add(runBtn).width(180).height(36).padRight(6);
        buttons.add(stepBtn).width(150).height(36).padRight(6);
        buttons.add(watchBtn).width(150).height(36).padRight(6);
        buttons.add(exportBtn).width(150).height(36).padRight(6);
        buttons.add(backBtn).width(140).height(36);

        // Left column is fixed at 430 px for the text panels, and the source view takes all
        // remaining space; the button row below spans both columns.
        root.add(left).width(430).fillY().pad(14).top();
        root.add(bestScroll).expand().fill().pad(14);
        root.row();
        root.add(buttons).colspan(2).padBottom(14).row();
    }

    private void stepGeneration() {
        // Fitness and wins must be computed before `updateHall` reads them and before breeding
        // replaces the list.
        Evolution.evaluatePaired(pop, rnd, FITNESS_SECONDS);
        updateHall();
        // The counter is bumped before breeding so that unlabeled children get the new generation
        // number, e.g. "g1" after the first step.
        generation++;
        pop = Evolution.nextGeneration(pop, rnd, MUT_RATE, ELITE_FRACTION);
        for (int i = 0; i < pop.size(); i++) {
            if (pop.get(i).label.isEmpty()) pop.get(i).label = "g" + generation;
        }
        refreshUi();
    }

    /** Пересобираем топ-5 сессии, пополняем персональный храм эволюции; обрезаем оба до 5. */
    private void updateHall() {
        hall.clear();
        for (Evolution.Genome g : pop) {
            // Only genomes with at least one win or a positive fitness are considered; a NaN
            // fitness counts as not positive.
            if (g.wins <= 0 && !(g.fitness > 0)) continue;
            // A copy is stored, not the population object itself, since the population is replaced
            // right after this call.
            hall.add(g.copy());
        }
        // The hall is ranked by `career`, not by `fitness`, so its leader can differ from
        // `currentBest`.
        hall.sort((a, b) -> Double.compare(b.career, a.career));
        while (hall.size() > 5) hall.remove(hall.size() - 1);

        // Храм эволюции: берём топ-5 из СЕССИОННОГО hall (fit=career), а не pop.
        PlayerProfile p = GameContext.getProfile();
        // Every hall member is added to the profile table each step, with the current generation
        // number and its source text, replacing an earlier entry with the same source, before
        // re-sorting and cutting back to five.
        for (Evolution.Genome g : hall) {
            PlayerProfile.EvoHallEntry e = new PlayerProfile.EvoHallEntry();
            e.fitness = g.career;
            e.wins = g.wins;
            e.gen = generation;
            e.label = g.label;
            e.source = g.toSource();
            p.evoHall.removeIf(old -> e.source.equals(old.source));
            p.evoHall.add(e);
        }
        // `exportChamp` relies on this descending order to take entry 0 as the champion.
        p.evoHall.sort((a, b) -> Double.compare(b.fitness, a.fitness));
        while (p.evoHall.size() > 5) p.evoHall.remove(p.evoHall.size() - 1);
    }

    private void refreshUi() {
        Evolution.Genome best = currentBest();
        StringBuilder sb = new StringBuilder();
        // `ELITE_FRACTION` 0.20 prints as "20%". With an empty population the leader line shows
        // 0.0 and 0.
        sb.append(String.format(Locale.US,
                "поколение %d · популяция %d · элита %.0f%%\nбой фитнеса %.0f c · мутация %.2f\nкарьера лидера %.1f · побед %d\n\n",
                generation, pop.size(), ELITE_FRACTION * 100,
                FITNESS_SECONDS, MUT_RATE,
                best != null ? best.career : 0.0,
                best != null ? best.wins : 0));
        sb.append("ЗАЛ СЛАВЫ СЕССИИ:\n");
        int r = 1;
        for (Evolution.Genome g : hall) {
            sb.append(String.format(Locale.US, "%d) fit %.1f · побед %d · %s · утверждений %d\n",
                    r++, g.career, g.wins, g.label, g.stmts.size()));
        }
        sb.append("\nТУРНИРНАЯ ТАБЛИЦА (все времена):\n");
        List<PlayerProfile.EvoHallEntry> champ = GameContext.getProfile().evoHall;
        if (champ.isEmpty()) {
            sb.append("(пока пуста)\n");
        } else {
            int ci = 1;
            for (PlayerProfile.EvoHallEntry e : champ) {
                sb.append(String.format(Locale.US, "%d) fit %.1f · побед %d · пок %d · %s\n",
                        ci++, e.fitness, e.wins, e.gen, e.label));
            }
            sb.append("E - экспорт чемпиона таблицы в .hrc\n");
        }
        hallLabel.setText(sb.toString());
        // The source view shows the `fitness` leader of the current population, and the cursor is
        // reset so the view starts at the top.
        bestView.setText(best != null ? best.toSource() : "");
        bestView.setCursorPosition(0);
    }

    /** E: экспорт первого в ТУРНИРНОЙ ТАБЛИЦЕ (топ-5 по career за все времена) в .hrc. */
    private void exportChamp() {
        PlayerProfile p = GameContext.getProfile();
        List<PlayerProfile.EvoHallEntry> champ = p.evoHall;
        if (champ.isEmpty()) return;
        // The file name comes from the entry label, so exporting another champion with the same
        // label overwrites the earlier file.
        PlayerProfile.EvoHallEntry e = champ.get(0); // уже отсортирован по fitness desc
        FileHandle dir = Gdx.files.external(".biotensor/scripts/");
        if (!dir.exists()) dir.mkdirs();
        String name = "champ_" + e.label + ".hrc";
        dir.child(name).writeString(
                "// palette: magenta/purple\n" +
                "// чемпион таблицы: fit " + String.format(Locale.US, "%.1f", e.fitness)
                        + ", поколение " + e.gen + "\n" +
                e.source, false, "UTF-8");
        statusLabel.setText("Экспортирован чемпион таблицы: ~/.biotensor/scripts/" + name);
    }

    private Evolution.Genome currentBest() {
        Evolution.Genome b = null;
        // Strict comparison keeps the earliest genome among equal fitness values; returns null
        // only when the population is empty.
        for (Evolution.Genome g : pop) if (b == null || g.fitness > b.fitness) b = g;
        return b;
    }

    private void watchBest() {
        // Prefers the two hall leaders. With one hall entry the opponent is the population leader,
        // and with an empty hall both fighters are that leader.
        Evolution.Genome a = hall.isEmpty() ? currentBest() : hall.get(0);
        Evolution.Genome bOpp = hall.size() > 1 ? hall.get(1) : currentBest();
        if (a == null || bOpp == null) return;
        BattleSim.FighterSpec sa = new BattleSim.FighterSpec();
        sa.name = "best:" + a.label;
        // Programs are rebuilt by printing each genome to source and parsing it back, as if the
        // battle were started from a script.
        sa.program = Evolution.parseOrNull(a.toSource());
        sa.palette = Palette.defaults().get(2);
        BattleSim.FighterSpec sb = new BattleSim.FighterSpec();
        sb.name = "second:" + bOpp.label;
        sb.program = Evolution.parseOrNull(bOpp.toSource());
        sb.palette = Palette.defaults().get(1);
        BattleSim.BattleLog log = new BattleSim(sa, sb).run();
        GameContext.setLastBattle(log, sa, sb);
        GameContext.showBattle();
    }

    private void exportBest() {
        Evolution.Genome best = hall.isEmpty() ? currentBest() : hall.get(0);
        if (best == null) return;
        FileHandle dir = Gdx.files.external(".biotensor/scripts/");
        if (!dir.exists()) dir.mkdirs();
        // The name carries the current generation, so a later export in the same generation
        // overwrites the earlier file.
        String name = "evo_best_g" + generation + ".hrc";
        dir.child(name).writeString("// palette: magenta/purple\n" + best.toSource(), false, "UTF-8");
        statusLabel.setText("Экспортировано: ~/.biotensor/scripts/" + name);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.02f, 0.03f, 0.05f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        if (running) {
            genTimer -= delta;
            if (genTimer <= 0) {
                // At most one step runs per frame, and the timer restarts at 0.8 s after each
                // step.
                genTimer = 0.8;
                stepGeneration();
            }
        }
        stage.act(delta);
        stage.draw();
    }

    /**
     * Only Escape, Space and E are consumed; every other event in this processor returns false.
     */
    @Override public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.ESCAPE) { GameContext.showBattleSetup(); return true; }
        if (keycode == Input.Keys.SPACE) {
            running = !running;
            runBtn.setText(running ? "Стоп" : "Старт эволюции");
            return true;
        }
        if (keycode == Input.Keys.E) { exportChamp(); return true; }
        return false;
    }
    @Override public boolean keyUp(int keycode) { return false; }
    @Override public boolean keyTyped(char character) { return false; }
    @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }
    @Override public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean touchCancelled(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean scrolled(float amountX, float amountY) { return false; }
    @Override public boolean mouseMoved(int screenX, int screenY) { return false; }

    @Override
    public void resize(int width, int height) {
        // Passing true re-centres the camera so the UI stays anchored to the window.
        stage.getViewport().update(width, height, true);
    }

    @Override public void pause() { }
    @Override public void resume() { }
    @Override public void hide() {
        // Progress is persisted on leaving the screen, and the input processor is cleared so these
        // key bindings stop firing.
        GameContext.persistProgress();
        Gdx.input.setInputProcessor(null);
    }
    @Override public void dispose() {
        // Fonts registered in the skin are released with it.
        stage.dispose();
        skin.dispose();
    }
}
