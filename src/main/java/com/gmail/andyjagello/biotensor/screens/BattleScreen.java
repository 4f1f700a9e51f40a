/*
 * Replays a battle that was already simulated: it reads the BattleSim log and both fighter specs
 * from GameContext, then advances a replay clock each frame and draws the log frame that matches
 * that clock. Each render pass draws the drifting nebula, the arena rings, both fighters' additive
 * glows and tendrils, line spines over them, and the energy bars. Scene2d labels and buttons are
 * drawn last. Event lines from the log are shown once the clock passes their mm:ss stamp, and the
 * HUD text is refreshed on a short timer. Buttons and keyboard shortcuts both drive the same
 * pause, speed and restart methods, which share replayTime, eventCursor and the label state.
 */
package com.gmail.andyjagello.biotensor.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gmail.andyjagello.biotensor.GameContext;
import com.gmail.andyjagello.biotensor.GameText;
import com.gmail.andyjagello.biotensor.sim.BattleSim;
import com.gmail.andyjagello.biotensor.view.Palette;

import java.util.Locale;

/**
 * Cinematic replay of a recorded battle between two fighters.
 */
public class BattleScreen implements Screen, InputProcessor {

    /**
     * Length of one recorded frame in seconds, which is 30 frames per second of replay time;
     * frameAt divides the clock by this to pick a log frame.
     */
    private static final double FRAME_DT = 1.0 / 30.0;

    private Stage stage;
    private Skin skin;

    private OrthographicCamera worldCam;
    private OrthographicCamera screenCam;
    private SpriteBatch batch;
    private ShapeRenderer sr;
    private Texture glowTex;
    private TextureRegion glowRegion;

    /**
     * Set in show and only read afterwards; render and every helper assume it and both specs are
     * non-null.
     */
    private BattleSim.BattleLog log;
    private BattleSim.FighterSpec specA, specB;

    /**
     * Replay clock in seconds, kept between 0 and log.duration; render advances it by delta times
     * speed.
     */
    private double replayTime = 0.0;
    private double speed = 1.0;
    private boolean playing = true;
    /**
     * Index of the next log event not yet shown; it only moves forward until restart sets it back
     * to 0.
     */
    private int eventCursor = 0;
    /**
     * Holds at most the last 8 event lines, each ending in a newline; updateEvents trims it and
     * restart clears it.
     */
    private final StringBuilder eventText = new StringBuilder();
    /**
     * Counts down to the next HUD text refresh; it starts at 0, so the first render fills the HUD
     * at once.
     */
    private double hudTimer = 0.0;

    private Label timerLabel, eventLabel, resultLabel;
    private Label nameA, nameB, statsA, statsB, stateA, stateB;
    private TextButton playBtn, speedBtn;

    /**
     * If any of the three inputs is missing, it switches to the setup screen before anything is
     * created, so the camera, batch and stage stay null.
     */
    public void show() {
        log = GameContext.getLastBattleLog();
        specA = GameContext.getBattleSpecA();
        specB = GameContext.getBattleSpecB();
        if (log == null || specA == null || specB == null) {
            GameContext.showBattleSetup();
            return;
        }
        worldCam = new OrthographicCamera();
        screenCam = new OrthographicCamera();
        batch = new SpriteBatch();
        // Additive blending for the SpriteBatch: each glow sprite adds its tinted colour onto what
        // is already drawn, so overlapping halos brighten toward white instead of hiding each
        // other.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        sr = new ShapeRenderer();
        createGlow();

        stage = new Stage(new ScreenViewport());
        createSkin();
        buildUi();

        // The stage is added first, so buttons see touches before this screen; keyDown here
        // handles the keyboard shortcuts.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(this);
        Gdx.input.setInputProcessor(multiplexer);
        // Sets up both cameras and the stage viewport for the current window size, because the
        // cameras start with no size or zoom.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    /**
     * Builds the one white radial-falloff sprite that every glow, cloud, spark and tendril segment
     * reuses; batch.setColor supplies the tint and scales its alpha.
     */
    private void createGlow() {
        int size = 64;
        Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        double c = size / 2.0;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                // Pixel centres (+0.5) are mapped to -1..1 from the texture centre, so the falloff
                // is symmetric and r reaches 1 at the inscribed circle.
                double dx = (x + 0.5 - c) / c, dy = (y + 0.5 - c) / c;
                double r = Math.sqrt(dx * dx + dy * dy);
                // Smooth soft-halo profile: damped, no sharp rings.
                int a = 0;
                if (r < 1) {
                    // The alpha falls off as (1 - r)^1.15; for example, r = 0.5 gives 0.5^1.15 ≈
                    // 0.45, or alpha 114. Pixels at r >= 1, including the corners, stay fully
                    // transparent.
                    a = (int) (Math.pow(1.0 - r, 1.15) * 255);
                }
                // In RGBA8888 the low byte is alpha, so this writes white with alpha a.
                pm.drawPixel(x, y, 0xFFFFFF00 | a);
            }
        // The Texture is built from the pixmap's pixels, so the pixmap can be disposed right
        // after.
        glowTex = new Texture(pm);
        pm.dispose();
        glowRegion = new TextureRegion(glowTex);
    }

    /**
     * Builds a FreeType font at the given pixel size with only the glyphs in GameText.charset();
     * characters outside that set are not in the font.
     */
    private BitmapFont createFont(String path, int size) {
        try {
            if (Gdx.files.internal(path).exists()) {
                FreeTypeFontGenerator gen = new FreeTypeFontGenerator(Gdx.files.internal(path));
                FreeTypeFontGenerator.FreeTypeFontParameter p =
                        new FreeTypeFontGenerator.FreeTypeFontParameter();
                p.size = size;
                p.characters = GameText.charset();
                BitmapFont f = gen.generateFont(p);
                gen.dispose();
                return f;
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "Не удалось сгенерировать шрифт " + path + ": " + e.getMessage());
        }
        // Reached when the file is missing or generation throws (the error is logged), so the UI
        // always gets a usable default BitmapFont.
        return new BitmapFont();
    }

    /**
     * Makes a 1x1 texture of one colour, which a button stretches to fill its background.
     */
    private TextureRegionDrawable solidDrawable(Color c) {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(c);
        pm.fill();
        Texture tex = new Texture(pm);
        // Named by its GL handle, unique while it lives, so skin.dispose() frees it too.
        skin.add("solid-" + tex.getTextureObjectHandle(), tex);
        pm.dispose();
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

    /**
     * The skin names "default", "dim" and "default-font" are the keys buildUi looks up when it
     * creates labels and buttons.
     */
    private void createSkin() {
        skin = new Skin();
        BitmapFont font = createFont("fonts/OpenSans.ttf", 16);
        TextureRegionDrawable btnUp = solidDrawable(new Color(0.2f, 0.35f, 0.5f, 1f));
        TextureRegionDrawable btnOver = solidDrawable(new Color(0.28f, 0.45f, 0.62f, 1f));
        TextureRegionDrawable btnDown = solidDrawable(new Color(0.15f, 0.26f, 0.38f, 1f));

        skin.add("default-font", font);
        Label.LabelStyle ls = new Label.LabelStyle();
        ls.font = font; ls.fontColor = Color.WHITE;
        skin.add("default", ls);
        Label.LabelStyle ld = new Label.LabelStyle();
        ld.font = font; ld.fontColor = new Color(0.7f, 0.78f, 0.86f, 1f);
        skin.add("dim", ld);
        TextButton.TextButtonStyle bs = new TextButton.TextButtonStyle();
        bs.up = btnUp; bs.over = btnOver; bs.down = btnDown;
        bs.font = font; bs.fontColor = Color.WHITE;
        skin.add("default", bs);
    }

    /**
     * Each button handler calls the same method as its keyboard shortcut in keyDown, so clicks and
     * keys act alike.
     */
    private void buildUi() {
        Table root = new Table();
        root.setFillParent(true);
        stage.addActor(root);

        timerLabel = new Label("", skin);
        eventLabel = new Label("", skin, "dim");
        resultLabel = new Label("", skin);
        resultLabel.setVisible(false);
        nameA = new Label("", skin); nameB = new Label("", skin);
        statsA = new Label("", skin, "dim"); statsB = new Label("", skin, "dim");
        stateA = new Label("", skin, "dim"); stateB = new Label("", skin, "dim");

        playBtn = new TextButton("Пауза", skin);
        playBtn.addListener(new ClickListener() {
            public void clicked(InputEvent e, float x, float y) {
                togglePlay();
            }
        });
        speedBtn = new TextButton("x1", skin);
        speedBtn.addListener(new ClickListener() {
            public void clicked(InputEvent e, float x, float y) {
                cycleSpeed();
            }
        });
        TextButton restartBtn = new TextButton("С начала", skin);
        restartBtn.addListener(new ClickListener() {
            public void clicked(InputEvent e, float x, float y) {
                restart();
            }
        });
        TextButton setupBtn = new TextButton("Настройка", skin);
        setupBtn.addListener(new ClickListener() {
            public void clicked(InputEvent e, float x, float y) {
                GameContext.showBattleSetup();
            }
        });
        TextButton exitBtn = new TextButton("В сеть", skin);
        exitBtn.addListener(new ClickListener() {
            public void clicked(InputEvent e, float x, float y) {
                GameContext.showNetwork();
            }
        });

        Table bar = new Table();
        bar.add(playBtn).width(110).height(34).padRight(6);
        bar.add(speedBtn).width(70).height(34).padRight(6);
        bar.add(restartBtn).width(110).height(34).padRight(6);
        bar.add(setupBtn).width(110).height(34).padRight(6);
        bar.add(exitBtn).width(100).height(34);

        // Top row: the timer stretches to take the spare width and the button bar sits at the
        // right; the result row and the event log span both columns, and the log takes all the
        // remaining height.
        root.add(timerLabel).left().pad(10).expandX().fillX();
        root.add(bar).pad(10).row();
        root.add(resultLabel).colspan(2).padTop(30).row();
        root.add(eventLabel).colspan(2).left().pad(14).expand().fill().top().row();

        // These six labels sit outside the table; updateHud places them at absolute pixel
        // positions near the energy bars.
        stage.addActor(nameA); stage.addActor(statsA); stage.addActor(stateA);
        stage.addActor(nameB); stage.addActor(statsB); stage.addActor(stateB);
    }

    /**
     * The "Пауза"/"Пуск" caption names the action the next press will take.
     */
    private void togglePlay() {
        playing = !playing;
        playBtn.setText(playing ? "Пауза" : "Пуск");
    }

    /**
     * Steps 1 → 2 → 4 → 1; any other value, such as one left by keyDown, also goes back to 1.
     */
    private void cycleSpeed() {
        if (speed == 1.0) speed = 2.0; else if (speed == 2.0) speed = 4.0; else speed = 1.0;
        speedBtn.setText("x" + (int) speed);
    }

    /**
     * Clearing the cursor and the text lets updateEvents play the whole event list again from the
     * first entry.
     */
    private void restart() {
        replayTime = 0.0;
        eventCursor = 0;
        eventText.setLength(0);
        eventLabel.setText("");
        resultLabel.setVisible(false);
        playing = true;
        playBtn.setText("Пауза");
    }

    /**
     * The log must hold at least one frame. For example, t = 0.5 s selects frame 15, and a time
     * past the end is clamped to the last frame, so the final pose stays on screen after the clock
     * stops.
     */
    private BattleSim.Frame frameAt(double t) {
        int idx = (int) Math.floor(t / FRAME_DT);
        if (idx < 0) idx = 0;
        if (idx >= log.frames.size()) idx = log.frames.size() - 1;
        return log.frames.get(idx);
    }

    public void render(float delta) {
        Gdx.gl.glClearColor(0.008f, 0.010f, 0.020f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // The clock only advances while playing and stops exactly at duration; the min keeps a
        // large delta at x4 from going past the end.
        if (playing && replayTime < log.duration) {
            replayTime = Math.min(log.duration, replayTime + delta * speed);
        }

        // Events and the timer are updated from the clock before drawing, so the text matches the
        // frame shown in this same pass.
        updateEvents();
        updateTimer();
        BattleSim.Frame fr = frameAt(replayTime);

        // Rebuilding the HUD strings is limited to one refresh every 0.15 s, about 6–7 times a
        // second, instead of once per frame.
        hudTimer -= delta;
        if (hudTimer <= 0) { hudTimer = 0.15; updateHud(fr); }

        worldCam.update();
        screenCam.update();
        float t = (float) replayTime;

        batch.setProjectionMatrix(worldCam.combined);

        // ===============================================================
        // 1) SOFT NEBULA BACKGROUND
        // ===============================================================
        batch.begin();
        drawNebula(t);
        batch.end();
        // SpriteBatch keeps its last colour, so this reset stops the nebula tint from carrying
        // into the next pass.
        batch.setColor(1, 1, 1, 1);

        // ===============================================================
        // 2) ARENA MESH (behind fighters)
        // ===============================================================
        sr.setProjectionMatrix(worldCam.combined);
        // Ring coordinates are world units around the origin, which resize centres on the screen.
        // batch.end() has turned blending off; it goes back on with the batch's additive function,
        // so the rings' low alpha takes effect.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        sr.begin(ShapeRenderer.ShapeType.Line);
        drawArenaLines(t);
        sr.end();

        // ===============================================================
        // 3) GLOWS + TENTACLES for both fighters
        // ===============================================================
        batch.begin();
        drawFighterBatch(fr, true, t);   // draw fighter A
        drawFighterBatch(fr, false, t);  // draw fighter B
        batch.end();

        // Add crisp spines on top (Line primitives in Additive blend)
        batch.setColor(1, 1, 1, 1);
        sr.setProjectionMatrix(worldCam.combined);
        sr.begin(ShapeRenderer.ShapeType.Line);
        // ShapeRenderer does not set blending itself, so it is switched on here with the same
        // additive function the batch uses; the low-alpha spine lines then brighten the glows they
        // cross.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        drawFighterSpines(fr, true, t);
        drawFighterSpines(fr, false, t);
        sr.end();

        // ===============================================================
        // 4) ENERGY BARS (ShapeRenderer, semi-transparent UI)
        // ===============================================================
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Bars are drawn in pixel coordinates through screenCam with normal alpha blending, so the
        // translucent bars cover the scene instead of adding to it.
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        sr.setProjectionMatrix(screenCam.combined);
        sr.begin(ShapeRenderer.ShapeType.Filled);
        sr.setColor(0.1f, 0.13f, 0.2f, 0.9f);
        sr.rect(20, h - 74, 260, 12); sr.rect(w - 280, h - 74, 260, 12);
        sr.setColor(specA.palette.core.r, specA.palette.core.g, specA.palette.core.b, 0.9f);
        // The width takes energy on a 0–100 scale: for example, aEnergy = 50 draws 130 of the 260
        // pixels, growing left to right.
        sr.rect(20, h - 74, 260 * (fr.aEnergy / 100f), 12);
        sr.setColor(specB.palette.core.r, specB.palette.core.g, specB.palette.core.b, 0.9f);
        float bw = 260 * (fr.bEnergy / 100f);
        // B's bar is anchored to the right edge and grows leftward; for bEnergy = 25, bw = 65 and
        // it starts at w - 85.
        sr.rect(w - 20 - bw, h - 74, bw, 12);
        sr.end();

        // The small tolerance catches the clock being clamped to duration. The label is set only
        // once per playthrough, a null winnerName shows a draw, and restart hides it again.
        if (replayTime >= log.duration - 1e-6 && !resultLabel.isVisible()) {
            resultLabel.setText(log.winnerName != null
                    ? "ПОБЕДА: " + log.winnerName : "НИЧЬЯ");
            resultLabel.setVisible(true);
        }

        // The stage is drawn last, so buttons and labels sit above the arena.
        stage.act(delta);
        stage.draw();
    }

    // ===============================================================
    // NEBULA BACKGROUND (soft floating clouds)
    // ===============================================================
    private float cx0 = 0, cy0 = 0; // center in world
    /**
     * Five large glow sprites circle cx0, cy0 on a 300 × 220 ellipse at 0.02 rad/s. Their size
     * swings between 500 and 900 and their alpha between 0.025 and 0.065, and even and odd clouds
     * take blue and purple tints.
     */
    private void drawNebula(float t) {
        for (int i = 0; i < 5; i++) {
            double ang = i * 1.2566 + t * 0.02; // 1.2566 = 2π/5
            float nx = (float) (cx0 + Math.cos(ang) * 300);
            float ny = (float) (cy0 + Math.sin(ang * 0.8) * 220);
            float size = 700 + 200 * (float) Math.sin(t * 0.11 + i * 2.6);
            float alpha = 0.045f + 0.02f * (float) Math.sin(t * 0.23 + i * 1.9);
            if (i % 2 == 0) batch.setColor(0.20f, 0.25f, 0.55f, alpha);
            else batch.setColor(0.35f, 0.18f, 0.45f, alpha);
            batch.draw(glowRegion, nx - size / 2, ny - size / 2, size, size);
        }
        // Faint star core
        float pulse = 140 + 26 * (float) Math.sin(t * 1.4);
        // The centre glow pulses between 114 and 166 world units, once every 2π/1.4 ≈ 4.5 s.
        batch.setColor(0.35f, 0.45f, 0.7f, 0.08f);
        batch.draw(glowRegion, cx0 - pulse / 2, cy0 - pulse / 2, pulse, pulse);
    }

    // ===============================================================
    // ARENA MESH (concentric rings)
    // ===============================================================
    private void arcPolyline(float radius, double startRad, double spanRad, int segs,
                              float r, float g, float b, float alpha) {
        // Draws an arc around the origin as segs straight lines from startRad through startRad +
        // spanRad; each step's end point becomes the next step's start. The caller must already
        // have begun Line mode.
        sr.setColor(r, g, b, alpha);
        float px = (float) (Math.cos(startRad) * radius);
        float py = (float) (Math.sin(startRad) * radius);
        for (int i = 1; i <= segs; i++) {
            double ang = startRad + spanRad * i / segs;
            float cx = (float) (Math.cos(ang) * radius);
            float cy = (float) (Math.sin(ang) * radius);
            sr.line(px, py, cx, cy);
            px = cx; py = cy;
        }
    }

    /**
     * Three rings sit close together, 900, 884 and 866 units out, with fading alpha. Each is drawn
     * as 44° arcs, 14 lines per arc.
     */
    private void drawArenaLines(float t) {
        float[] radii = {900, 884, 866};          // мягкая толща вместо тонкой линии
        float[] alphas = {0.14f, 0.07f, 0.04f};
        for (int ring = 0; ring < 3; ring++) {
            // Rings turn at 0.1, 0.15 and 0.2 rad/s, with the middle ring turning the other way.
            double rot = t * (0.1 + ring * 0.05) * (ring % 2 == 0 ? 1 : -1);
            for (int seg = 0; seg < 6; seg++) {
                double start = rot + seg * Math.PI * 2.0 / 6.0 + 0.25;
                arcPolyline(radii[ring], start, Math.toRadians(44), 14,
                        0.25f, 0.38f, 0.62f, alphas[ring]);
            }
        }
        // Мерцающие радиальные лучи с кончиками — видно, что это световые нити.
        for (int i = 0; i < 36; i++) {
            // The 36 ticks are 10° apart and drift at 0.03 rad/s; the sin of t * 3.1 + i * 7.7
            // gives each tick its own flicker phase, with flick between 0 and 1.
            double ang = i * Math.PI * 2.0 / 36 + t * 0.03;
            float flick = (float) (0.5 + 0.5 * Math.sin(t * 3.1 + i * 7.7));
            // The outer end stays on radius 856 and the inner end reaches up to 14 units inward,
            // so a bright tick is also longer.
            float r1 = 856, r2 = r1 - 14f * flick;
            sr.setColor(0.3f, 0.45f, 0.7f, 0.05f + 0.10f * flick);
            sr.line((float) (Math.cos(ang) * r1), (float) (Math.sin(ang) * r1),
                    (float) (Math.cos(ang) * r2), (float) (Math.sin(ang) * r2));
        }
        // Редкие созвездия — короткие дуги, бегущие по кольцу.
        for (int i = 0; i < 3; i++) {
            // Three short 7° arcs on radius 892 run around the ring at 0.5, 0.73 and 0.96 rad/s,
            // starting 2.1 rad apart.
            double ang = t * (0.5 + i * 0.23) + i * 2.1;
            arcPolyline(892, ang, Math.toRadians(7), 5, 0.45f, 0.6f, 0.9f, 0.30f);
        }
    }

    // ===============================================================
    // FIGHTER RENDERING (glow + tendrils)
    // ===============================================================
    // Reuse a single Vector2 to avoid GC pressure in the hot render path.
    private final Vector2 tipVec = new Vector2();

    /**
     * Draws in three layers, all through the one additive batch: the outer halo, the core, and an
     * optional coil ring. Then come the 8 tendrils with their fire, and finally the impact flash.
     * The opponent's position is passed to tendrilPoint as ox, oy, and pulse must hold at least 8
     * values.
     */
    private void drawFighterBatch(BattleSim.Frame fr, boolean isA, float t) {
        float x = isA ? fr.ax : fr.bx;
        float y = isA ? fr.ay : fr.by;
        float ox = isA ? fr.bx : fr.ax;
        float oy = isA ? fr.by : fr.ay;
        Palette pal =
                isA ? specA.palette : specB.palette;
        Palette atkPal =
                isA ? specB.palette : specA.palette;
        boolean reach = isA ? fr.aReach : fr.bReach;
        float coil = isA ? fr.aCoil : fr.bCoil;
        float[] pulse = isA ? fr.aPulse : fr.bPulse;
        float flash = isA ? fr.aFlash : fr.bFlash;
        float flashPow = isA ? fr.aFlashPow : fr.bFlashPow;

        // Coiling shrinks the halo: coil 0 gives 320 units and coil 1 gives 240.
        float halo = 320 * (1f - 0.25f * coil);
        batch.setColor(pal.core.r, pal.core.g, pal.core.b, 0.22f);
        batch.draw(glowRegion, x - halo / 2, y - halo / 2, halo, halo);

        float maxEnv = 0f;
        for (int k = 0; k < BattleSim.TENTACLES; k++)
            maxEnv = Math.max(maxEnv, pulse[k]);

        // The core swells with the strongest tendril pulse. With maxEnv = 1 and the sine at 0, its
        // size is 150 × 1.3 = 195. Its colour moves from the palette core toward white by 0.5–0.9,
        // and B's phase offset of 2 keeps the two cores pulsing out of step.
        float core = 150 * (1f + 0.06f * (float) Math.sin(t * 1.6 + (isA ? 0 : 2)) + 0.30f * maxEnv);
        batch.setColor(pal.core.r + (1 - pal.core.r) * (0.5f + 0.4f * maxEnv),
                       pal.core.g + (1 - pal.core.g) * (0.5f + 0.4f * maxEnv),
                       pal.core.b + (1 - pal.core.b) * (0.5f + 0.4f * maxEnv), 0.9f);
        batch.draw(glowRegion, x - core / 2, y - core / 2, core, core);

        // Above coil 0.4, sixteen small dots circle about 130 units out at 0.9 rad/s, with alpha
        // scaled by coil.
        if (coil > 0.4f) {
            for (int i = 0; i < 16; i++) {
                double ang = i * Math.PI * 2 / 16 + t * 0.9;
                float rr = 130 + 10 * (float) Math.sin(t * 2 + i);
                float sx = (float) (x + Math.cos(ang) * rr);
                float sy = (float) (y + Math.sin(ang) * rr);
                batch.setColor(pal.tentacle.r, pal.tentacle.g, pal.tentacle.b, 0.22f * coil);
                batch.draw(glowRegion, sx - 10, sy - 10, 20, 20);
            }
        }

        // ====================================================================
        // TENDRILS + FIRE PARTICLES — all in one pass (see drawFireAlongTentacle)
        // ====================================================================
        for (int k = 0; k < BattleSim.TENTACLES; k++) {
            float env = pulse[k];
            // Body glow segments
            int segs = 14;
            // Samples s = 1/14 … 1 along tendril k. tendrilPoint writes into the shared tipVec, so
            // its x and y are copied before the next call.
            for (int i = 1; i <= segs; i++) {
                double s = (double) i / segs;
                BattleSim.tendrilPoint(tipVec, x, y, k, s, t, isA, env, coil, reach, ox, oy);
                float cx = tipVec.x, cy = tipVec.y;
                // Segment size tapers from about 32 at the root to 12.5 at the tip (s = 1), and
                // alpha drops to 15% of its root value at the tip.
                float size = (float) (26 * (1 - 0.75 * s) + 6);
                float alpha = (float) ((0.6 + 0.35 * env) * (1 - s * 0.85));
                float rr = pal.tentacle.r + (1f - pal.tentacle.r) * env * 0.6f;
                float gg = pal.tentacle.g + (1f - pal.tentacle.g) * env * 0.6f;
                float bb = pal.tentacle.b + (1f - pal.tentacle.b) * env * 0.6f;
                batch.setColor(rr, gg, bb, alpha);
                batch.draw(glowRegion, cx - size / 2, cy - size / 2, size, size);
            }
            // Fire particles drawn in the same batch, after the tendril body
            if (env > 0.05f) {
                drawFireAlongTentacle(x, y, k, env, coil, reach, isA, ox, oy, pal, t);
            }
        }

        // The impact burst is tinted with the opponent's palette, because the flash on this
        // fighter comes from the other fighter's hit.
        drawImpact(x, y, flash, flashPow, atkPal);
    }

    // Flames that ride along a tendril: a few glow sprites sliding along the
    // tendril's parametric path, tinted with a hot shade of the core color.
    private void drawFireAlongTentacle(float x, float y, int k, float env, float coil,
                                       boolean reach, boolean isA,
                                       float ex, float ey,
                                       Palette pal,
                                       float t) {
        // Each channel is pulled toward a warm hot shade and capped at 1; for example, a core red
        // of 1 gives 1, and a core red of 0 gives 0.7.
        float hotR = Math.min(1f, pal.core.r * 0.3f + 0.7f);
        float hotG = Math.min(1f, pal.core.g * 0.3f + 0.6f);
        float hotB = Math.min(1f, pal.core.b * 0.3f + 0.3f);
        // Evenly spaced sample points, moving along the tendril over time.
        for (int i = 0; i < 5; i++) {
            // Five particles 0.2 apart along the tendril, all sliding tipward and wrapping every 2
            // s. At t = 0.3, particle 0 is at 0.15 and particle 4 at 0.95.
            double prog = (t * 0.5 + i / 5.0) % 1.0;
            BattleSim.tendrilPoint(tipVec, x, y, k, prog, t, isA, env, coil, reach, ex, ey);
            float size = (float) (60 * (1 - prog * 0.5) + 16);
            float alpha = (float) (0.35 * env * (1 - prog * 0.4));
            batch.setColor(hotR, hotG, hotB, alpha);
            batch.draw(glowRegion, tipVec.x - size / 2, tipVec.y - size / 2, size, size);
        }
    }


    /**
     * Uses the same tendrilPoint inputs as drawFighterBatch, so each line strip follows the centre
     * of its glow segments. It must run inside a Line-mode ShapeRenderer pass.
     */
    private void drawFighterSpines(BattleSim.Frame fr, boolean isA, float t) {
        float x = isA ? fr.ax : fr.bx;
        float y = isA ? fr.ay : fr.by;
        float ox = isA ? fr.bx : fr.ax;
        float oy = isA ? fr.by : fr.ay;
        Palette pal =
                isA ? specA.palette : specB.palette;
        boolean reach = isA ? fr.aReach : fr.bReach;
        float coil = isA ? fr.aCoil : fr.bCoil;
        float[] pulse = isA ? fr.aPulse : fr.bPulse;
        for (int k = 0; k < BattleSim.TENTACLES; k++) {
            float env = pulse[k];
            // The strip starts slightly out from the root (s = 0.05) and continues from s = 2/14
            // to 1 in 13 lines, with alpha going from about 0.48 down to 0.055 at the tip.
            BattleSim.tendrilPoint(tipVec, x, y, k, 0.05, t, isA, env, coil, reach, ox, oy);
            float px = tipVec.x, py = tipVec.y;
            for (int i = 2; i <= 14; i++) {
                double s = i / 14.0;
                BattleSim.tendrilPoint(tipVec, x, y, k, s, t, isA, env, coil, reach, ox, oy);
                float cx = tipVec.x, cy = tipVec.y;
                float alpha = (float) (0.55 * (1 - s * 0.9));
                sr.setColor(pal.tentacle.r, pal.tentacle.g, pal.tentacle.b, alpha);
                sr.line(px, py, cx, cy);
                px = cx; py = cy;
            }
        }
    }

    /**
     * flash counts down from 0.9 to 0, so p runs from 0 to 1 over the burst and fade goes from 1
     * to 0. Values above 0.9 clamp to the first frame of the burst.
     */
    private void drawImpact(float x, float y, float flash, float flashPow,
                             Palette atkPal) {
        if (flash <= 0) return;
        // For example, flash = 0.45 gives p = 0.5 and fade = 0.5.
        double p = 1.0 - flash / BattleSim.FLASH_TIME;
        if (p < 0) p = 0; if (p > 1) p = 1;
        float fade = (float) (1.0 - p);
        // A harder hit makes a bigger burst: flashPow = 2 gives mul = 1.0, so at p = 0.5 the
        // centre glow measures 190.
        float mul = 0.6f + flashPow / 5f;
        float cs = (float) (120 + 140 * p) * mul;
        batch.setColor(1, 0.95f, 0.85f, 0.5f * fade);
        batch.draw(glowRegion, x - cs / 2, y - cs / 2, cs, cs);
        int n = 10;
        for (int i = 0; i < n; i++) {
            // Ten sparks fly outward from radius 50 to 270 (times mul), turning 0.8 rad over the
            // burst and shrinking from 34 to 8.
            double ang = i * Math.PI * 2 / n + p * 0.8;
            float rr = (float) (50 + 220 * p) * mul;
            float sx = (float) (x + Math.cos(ang) * rr);
            float sy = (float) (y + Math.sin(ang) * rr);
            float ss = (float) (26 * (1 - p) + 8) * mul;
            batch.setColor(atkPal.core.r + (1 - atkPal.core.r) * 0.6f,
                           atkPal.core.g + (1 - atkPal.core.g) * 0.6f,
                           atkPal.core.b + (1 - atkPal.core.b) * 0.6f, 0.4f * fade);
            batch.draw(glowRegion, sx - ss / 2, sy - ss / 2, ss, ss);
        }
    }

    // ===============================================================
    // HUD + EVENTS
    // ===============================================================
    private void updateHud(BattleSim.Frame fr) {
        // Positions are recomputed on every refresh from the current window size, so the labels
        // follow a resize and stay aligned with the energy bars drawn in render.
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        nameA.setText(specA.name); nameB.setText(specB.name);
        nameA.setPosition(20, h - 56); nameB.setPosition(w - 280, h - 56);
        // Locale.US fixes the number format no matter what the device locale is; %.0f rounds the
        // energy to a whole number.
        statsA.setText(String.format(Locale.US,
                "энергия %.0f\nпопаданий %d · смягчено %d · промахов %d",
                fr.aEnergy, fr.aHits, fr.aBlocked, fr.aMisses));
        statsB.setText(String.format(Locale.US,
                "энергия %.0f\nпопаданий %d · смягчено %d · промахов %d",
                fr.bEnergy, fr.bHits, fr.bBlocked, fr.bMisses));
        statsA.setPosition(20, h - 150); statsB.setPosition(w - 280, h - 150);
        stateA.setText(stateLine(fr.aPulse, fr.aCoil, fr.aReach));
        stateB.setText(stateLine(fr.bPulse, fr.bCoil, fr.bReach));
        stateA.setPosition(20, h - 100); stateB.setPosition(w - 280, h - 100);
    }

    /**
     * Counts tendrils whose pulse is above 0.05 out of 8. Coil shows [+] above 0.5, a different
     * threshold from the 0.4 that turns on the coil ring.
     */
    private String stateLine(float[] pulse, float coil, boolean reach) {
        int n = 0;
        for (float p : pulse) if (p > 0.05f) n++;
        return "замахи " + n + "/8"
                + "  скрут " + (coil > 0.5 ? "[+]" : "[-]")
                + "  охват " + (reach ? "[+]" : "[-]");
    }

    /**
     * Both times are shown as mm:ss by integer division and remainder; for example, 75.4 s gives
     * 01:15.
     */
    private void updateTimer() {
        timerLabel.setText(String.format(Locale.US, "%s vs %s   ·   %02d:%02d / %02d:%02d",
                specA.name, specB.name,
                (int) (replayTime / 60), (int) (replayTime % 60),
                (int) (log.duration / 60), (int) (log.duration % 60)));
    }

    /**
     * Events must be stored in time order: the loop stops at the first event still in the future,
     * and later events behind it wait even if their times have passed.
     */
    private void updateEvents() {
        while (eventCursor < log.events.size() && eventTime(log.events.get(eventCursor)) <= replayTime) {
            eventText.append(log.events.get(eventCursor)).append('\n');
            eventCursor++;
            String[] lines = eventText.toString().split("\n");
            if (lines.length > 8) {
                StringBuilder sb = new StringBuilder();
                for (int i = lines.length - 8; i < lines.length; i++) sb.append(lines[i]).append('\n');
                eventText.setLength(0); eventText.append(sb);
            }
            eventLabel.setText(eventText.toString());
        }
    }

    /**
     * Reads an "mm:ss" prefix, with minutes in characters 0–1 and seconds in 3–4; "01:23 …" gives
     * 83. Any string that is too short or not numeric gives 0, so that event shows as soon as the
     * cursor reaches it.
     */
    private double eventTime(String s) {
        try {
            int mm = Integer.parseInt(s.substring(0, 2));
            int ss = Integer.parseInt(s.substring(3, 5));
            return mm * 60 + ss;
        } catch (Exception e) { return 0; }
    }

    // ===============================================================
    // INPUT + RESIZE
    // ===============================================================
    public boolean keyDown(int k) {
        // Returning true marks the key as handled; the keys mirror the buttons.
        if (k == Input.Keys.SPACE) { togglePlay(); return true; }
        // Sets the speed directly and also updates the button caption; cycleSpeed then steps on
        // from the new value.
        if (k == Input.Keys.NUM_1) { speed = 1.0; speedBtn.setText("x1"); return true; }
        if (k == Input.Keys.NUM_2) { speed = 2.0; speedBtn.setText("x2"); return true; }
        if (k == Input.Keys.NUM_4) { speed = 4.0; speedBtn.setText("x4"); return true; }
        if (k == Input.Keys.R) { restart(); return true; }
        if (k == Input.Keys.ESCAPE) { GameContext.showBattleSetup(); return true; }
        return false;
    }
    /**
     * Touch and scroll input is left to the stage, which comes first in the multiplexer.
     */
    public boolean keyUp(int k) { return false; }
    public boolean keyTyped(char c) { return false; }
    public boolean touchDown(int x, int y, int p, int b) { return false; }
    public boolean touchDragged(int x, int y, int p) { return false; }
    public boolean touchUp(int x, int y, int p, int b) { return false; }
    public boolean touchCancelled(int x, int y, int p, int b) { return false; }
    public boolean scrolled(float amountX, float amountY) { return false; }
    public boolean mouseMoved(int x, int y) { return false; }

    @Override
    public void resize(int width, int height) {
        // The guard covers a resize arriving when show returned early and no camera exists.
        if (worldCam == null) return;
        worldCam.setToOrtho(false, width, height);
        // The shorter screen side always spans 2200 world units: for a 1100 px high landscape
        // window, zoom is 2. The 900-unit arena ring then always fits with margin.
        worldCam.zoom = (float) (2200.0 / Math.min(width, height));
        worldCam.position.set(0, 0, 0);
        cx0 = 0; cy0 = 0;
        worldCam.update();
        screenCam.setToOrtho(false, width, height);
        screenCam.update();
        if (stage != null) stage.getViewport().update(width, height, true);
    }

    @Override public void pause() {}
    @Override public void resume() {}
    /**
     * Stops this screen from getting input after another screen takes over; show installs it
     * again.
     */
    @Override public void hide() { Gdx.input.setInputProcessor(null); }

    @Override
    public void dispose() {
        // Releases the GPU resources that show created.
        batch.dispose();
        sr.dispose();
        glowTex.dispose();
        stage.dispose();
        skin.dispose();
    }
}
