/*
 * Drives the main network view. Each frame, render advances the visual effects, the astrocyte
 * helper, the WorldSim step and every node's capsule, and only then draws the scene: a parallax
 * star field, synapse beams with moving packets, glowing nodes with arcs, the astrocyte, and
 * finally the Scene2d UI. The network, its views, capsules, neurotrophin and the astrocyte are
 * held in GameContext, so their state survives leaving and re-entering this screen. show must run
 * before render or any input, because it builds the cameras, renderers, textures, skin and UI and
 * adopts or generates the network. Input goes to the Stage first and then to this class, which
 * handles panning, zoom, node picking and hotkeys.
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
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gmail.andyjagello.biotensor.GameContext;
import com.gmail.andyjagello.biotensor.GameText;
import com.gmail.andyjagello.biotensor.model.Astrocyte;
import com.gmail.andyjagello.biotensor.model.CapsuleState;
import com.gmail.andyjagello.biotensor.model.NetworkModel;
import com.gmail.andyjagello.biotensor.model.Neuron;
import com.gmail.andyjagello.biotensor.model.Synapse;
import com.gmail.andyjagello.biotensor.sim.NodeRig;
import com.gmail.andyjagello.biotensor.sim.WorldSim;
import com.gmail.andyjagello.biotensor.view.AstrocyteView;
import com.gmail.andyjagello.biotensor.view.NeuronView;
import com.gmail.andyjagello.biotensor.view.SynapseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Экран сети: мировой кадр + интерактивный UI на Scene2d.
 *
 * Что умеет:
 * - показывает нейросеть из GameContext или генерирует новую;
 * - двигает камеру (ПКМ-перетаскивание, колесо мыши), выбирает нейрон (ЛКМ);
 * - рисует каждый узел как «энерго-сферу»: ядро + плавающие молекулы +
 *   случайные электро-дуги (частота вспышек зависит от состояния),
 *   поток по линиям — мелкие пакеты данных, скорость растёт с сигналом;
 * - цвет узла по типу (HUMAN/AI/CORE), а HACKED/OVERLOADED/OFFLINE —
 *   красный/оранжевый/тусклый;
 * - выбор узла → окно информации с кнопками «Открыть» и «Закрыть».
 *
 * Цикл в render(delta):
 *  - обновляет эффекты, астроцит, WorldSim и капсулы узлов;
 *  - рисует фон/связи/узлы/астроцит; затем UI;
 *  - клавиши 1–4 меняют состояние выбранного нейрона; F8 — отладочная разметка узлов.
 */
public class NetworkScreen implements Screen, InputProcessor {
    // Шрифт интерфейса.
    private static final String FONT_FILE = "fonts/OpenSans.ttf";

    /**
     * World-space camera. Its position and zoom follow panning and the mouse wheel. All nodes,
     * synapses and the astrocyte are drawn through it, and clicks are unprojected through it into
     * world coordinates.
     */
    private OrthographicCamera worldCamera;
    /**
     * Pixel-space camera used only by the star field, whose stars are placed in screen pixels
     * around the window centre.
     */
    private OrthographicCamera screenCamera;
    private ShapeRenderer shapeRenderer;
    /**
     * Shared by stars, beams, node glows and the astrocyte. show sets its blend to GL_SRC_ALPHA,
     * GL_ONE, so every sprite it draws adds light instead of covering what lies beneath.
     */
    private SpriteBatch worldBatch;
    private Texture starGlowTex;
    private TextureRegion starGlowRegion;

    // --- фон: облака звёзд, что параллаксят ---
    // 3 слоя = дальние/средние/ближние для объёма.  см. renderStarField().
    private static final double STAR_TILE = 2400f;
    /**
     * Per-layer parallel arrays indexed by layer 0..2. Every array must keep the length of
     * LAYER_COUNT, because generateStars and renderStarField index all of them with the same layer
     * number. Depth scales both how far a layer shifts with the camera and how strongly it reacts
     * to zoom.
     */
    private static final double[] LAYER_DEPTH   = {0.25, 0.5, 0.8};
    private static final double[] LAYER_ALPHA   = {0.50f, 0.75f, 1.00f};
    /**
     * Star counts per layer, 460 stars in total. All of them are scattered over one STAR_TILE
     * square that repeats across the screen.
     */
    private static final int[] LAYER_COUNT      = {260, 140, 60};
    private static final double[] LAYER_SIZE_MIN = {1.0, 1.8, 2.6};
    private static final double[] LAYER_SIZE_MAX = {2.2, 3.2, 4.6};
    /**
     * x and y lie in [0, STAR_TILE). A twinkleAmount of 0 means the star keeps a constant
     * brightness.
     */
    static private final class Star {
        double x, y;         // позиция в тайле
        double size;          // размер звезды
        double phase;         // смещение фазы мерцания
        double twinkleSpeed;
        double twinkleAmount; // насколько она «погаснет» пока мерцает
        float r, g, b;       // цвет тона
    }
    /**
     * One list of stars per layer. generateStars rebuilds it with a fixed seed, so the sky looks
     * the same every time show runs.
     */
    private final List<List<Star>> starLayers = new ArrayList<>();

    // --- энерго-сферы, молекулы, дуги, поток данных ---
    private static final float NEURON_CORE_SIZE  = 2.3f;
    /**
     * The sizes below are multiples of a node's radius. The alphas are base values that signal
     * strength, flicker and the offline dim factor raise or lower in renderEnergyBalls.
     */
    private static final float NEURON_CORE_ALPHA = 0.75f;
    private static final float NEURON_MID_SIZE   = 2.4f;
    private static final float NEURON_MID_ALPHA  = 0.18f;
    private static final float NEURON_HALO_SIZE  = 3.2f;
    private static final float NEURON_HALO_ALPHA = 0.08f;
    private static final float NEURON_BLOB_ORBIT = 0.6f;
    private static final float NEURON_BLOB_SIZE  = 2.0f;
    private static final float NEURON_BLOB_ALPHA = 0.07f;
    private static final float DATA_PACKET_SIZE = 9f;
    private static final float BEAM_THICKNESS   = 16f;  // толщина балки связи
    /**
     * Seconds between arc spawns, chosen uniformly per node after each spawn. The plain pair
     * applies to ACTIVE, OFFLINE and any other state, the OVER pair to OVERLOADED and the HACK
     * pair to HACKED, so overloaded nodes spark most often.
     */
    private static final double SPARK_INTERVAL_MIN = 2.2;  // интервал между дугами, с
    private static final double SPARK_INTERVAL_MAX = 6f;
    private static final double SPARK_INTERVAL_OVER_MIN = 0.6;
    private static final double SPARK_INTERVAL_OVER_MAX = 1.6;
    private static final double SPARK_INTERVAL_HACK_MIN = 1.0f;
    private static final double SPARK_INTERVAL_HACK_MAX = 2.5f;
    /**
     * Because min and max are both 1, spawnArcs always receives a count of exactly one arc.
     */
    private static final int SPARK_COUNT_MIN = 1;
    private static final int SPARK_COUNT_MAX = 1;
    private static final float SPARK_LIFE_MIN = 0.18f;
    private static final float SPARK_LIFE_MAX = 0.38f;
    private static final float SPARK_ALPHA = 0.35f;  // макс. яркость дуги
    private static final float SPARK_JITTER = 0.6f;
    /**
     * Arc radius as a multiple of the node radius, so arcs sit just outside the glow core. A node
     * of radius 40 gets arcs about 62 world units from its centre.
     */
    private static final double SPARK_RADIUS = 1.55;
    private static final int SPARK_SEGMENTS_MIN = 8;
    private static final int SPARK_SEGMENTS_MAX = 12;
    private static final double SPARK_SPAN_MIN = 0.5f;
    private static final double SPARK_SPAN_MAX = 1.1;
    private static final double SPARK_WOBBLE = 0.12;

    /** Спрайты, созданные из Pixmap. */
    private Texture glowTex;
    /**
     * Built once in show from procedurally filled Pixmaps and released in dispose.
     */
    private TextureRegion glowRegion;
    private Texture dataGlowTex;
    private TextureRegion dataGlowRegion;

    /** Текстура «балки» для линий связей. */
    private Texture beamTex;
    private TextureRegion beamRegion;

    /** Эффекты на каждом узле: фазы и дуги. */
    static private final class Arc {
        /**
         * pts holds x,y pairs relative to the node centre. life counts down from maxLife in
         * seconds, and phase offsets the per-frame jitter.
         */
        float[] pts; double life, maxLife, phase;
    }
    /**
     * Per-node animation state: two flicker oscillators, the countdown to the next arc spawn, and
     * the arcs currently alive.
     */
    static private final class NodeFx {
        double phase1, phase2, speed1, speed2, arcTimer;
        final List<Arc> arcs = new ArrayList<>();
    }
    /**
     * Keyed by neuron id and filled only by ensureFx. A node without an entry is skipped by both
     * updateFx and renderEnergyBalls.
     */
    private final Map<String, NodeFx> fxMap = new HashMap<>();
    private final Random fxRandom = new Random();
    /**
     * Reused by colorFor, so the Color it returns is overwritten by the next call. Callers must
     * finish reading it before asking for another node's colour.
     */
    private final Color tmpColor = new Color();

    /**
     * Signal simulation stepped once per frame. Its events become toasts, and its per-neuron
     * signal drives beam brightness and packet speed.
     */
    private WorldSim worldSim;
    private Label toastLabel;
    /**
     * Seconds left for the current toast; zero or less means the toast is hidden.
     */
    private double toastTime = 0;
    /**
     * Countdown to the next refresh of the info window labels, reset to 0.25 s each time it fires.
     */
    private double infoRefreshTimer = 0;
    /**
     * Seconds accumulated from render deltas. Every twinkle, flicker, jitter and wave on this
     * screen is a function of it.
     */
    private double worldTime = 0;

    private Stage stage;
    private Skin skin;
    private Window infoWindow;
    private Label idLabel;
    private Label typeLabel;
    private Label stateLabel;
    private Label signalLabel;
    private Label capsuleLabel;
    private TextButton exitButton;
    private TextButton profileBtn;
    private TextButton battleBtn;
    private TextButton sandboxBtn;
    private Window exitWindow;

    private boolean debugNodes = false;

    private NetworkModel model;
    private final List<NeuronView> neuronViews = new ArrayList<>();
    private final List<SynapseView> synapseViews = new ArrayList<>();

    /** Щупальце астроцита: волна, длина и необязательная ветвь. */
    static private final class Tendril {
        /**
         * Shape of one tendril. baseAngle is its resting direction in radians, amp the
         * side-to-side wave height in world units, and speed how fast the wave travels. branchAt
         * in 0..1 marks where a side branch starts; -1 means the tendril has no branch.
         */
        double baseAngle, length, phase, speed, amp;
        int segments;
        double branchAt, branchAngle, branchLength, branchPhase;
    }

    private Astrocyte astrocyte;
    private AstrocyteView astrocyteView;
    private final List<Tendril> tendrils = new ArrayList<>();
    /**
     * Ever-growing phase that rotates the tendrils and spikes and moves the idle orbit. It
     * advances faster while the astrocyte is patrolling.
     */
    private double astroDrift = 0;
    /**
     * Scratch vector returned by tendrilPoint and overwritten on its next call.
     */
    private final Vector2 tmpVec = new Vector2();

    /**
     * Last pointer position during a right-button drag, in screen pixels with y pointing down.
     */
    private double lastMouseX = 0, lastMouseY = 0;
    private boolean isPanning = false;
    private NeuronView selectedNeuron = null;
    /**
     * Lets resize centre the world camera only the first time, so later window resizes keep the
     * user's pan.
     */
    private boolean cameraInitialized = false;
    /**
     * Id of the last clicked node and the click time in seconds, used to detect a double tap on
     * the same node.
     */
    private String lastClickId = null;
    private double lastClickTime = 0;

    /**
     * Kept in step with worldCamera.zoom and clamped to [minZoom, maxZoom]. A larger value shows
     * more of the world. The star field reads it too.
     */
    private double zoomLevel = 1.0;
    private final double minZoom = 0.2;
    private final double maxZoom = 5.0f;
    private final double panSpeed = 1.5f;

    /**
     * Builds everything the screen needs before the first render, in order: cameras, renderers,
     * procedural textures, stars, skin and UI, then input wiring, and last the network, its
     * effects and the astrocyte. ensureFx must follow adoptOrGenerateNetwork because it walks
     * neuronViews. The toast label needs the skin to exist first.
     */
    @Override
    public void show() {
        worldCamera = new OrthographicCamera();
        worldCamera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        worldCamera.position.set(0, 0, 0);
        worldCamera.update();

        screenCamera = new OrthographicCamera();
        screenCamera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        screenCamera.update();

        shapeRenderer = new ShapeRenderer();
        shapeRenderer.setAutoShapeType(true);

        worldBatch = new SpriteBatch();
        // Additive blending for all world sprites, so overlapping glows brighten each other.
        worldBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        worldSim = new WorldSim();

        createStarGlow();
        createGlow();
        createDataGlow();
        generateStars();
        loadTextures();

        stage = new Stage(new ScreenViewport());
        createSkin();
        createInfoWindow();
        createExitUI();

        toastLabel = new Label("", skin);
        toastLabel.setVisible(false);
        stage.addActor(toastLabel);

        // The Stage is added first, so buttons and windows consume clicks before this screen's pan
        // and pick logic sees them.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(this);
        Gdx.input.setInputProcessor(multiplexer);

        adoptOrGenerateNetwork();
        ensureFx();
        initAstrocyte();
    }

    /** Мягкое светящееся пятно для звёзд фона. */
    private void createStarGlow() {
        // Fills a 32x32 white sprite whose alpha falls quadratically from the centre to zero at
        // the edge of the circle. At d = 0 alpha is 255, at d = 0.5 it is 0.25 × 255 = 63, and
        // corners outside the circle stay transparent.
        int size = 32;
        Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        double c = size / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = (x + 0.5f - c) / c, dy = (y + 0.5f - c) / c; // -1..1
                double d = Math.sqrt(dx * dx + dy * dy);
                int a = 0;
                if (d < 1f) {
                    a = (int) ((1f - d) * (1f - d) * 255f);
                }
                // In RGBA8888 the low byte is alpha, so this writes pure white with alpha a. The
                // colour comes later from the batch tint.
                p.drawPixel(x, y, 0xFFFFFF00 | a);
            }
        }
        starGlowTex = new Texture(p);
        // The Pixmap can be freed once it has been uploaded into the Texture.
        p.dispose();
        starGlowRegion = new TextureRegion(starGlowTex);
    }

    /** Мягкое радиальное пятно для свечения узлов и астроцита. */
    private void createGlow() {
        // Same radial falloff as the star sprite, but 64x64 with exponent 2.2 for a tighter
        // centre. At d = 0.5 alpha is about 0.218 × 255 = 55.
        int size = 64;
        Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        double c = size / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = (x + 0.5f - c) / c, dy = (y + 0.5f - c) / c;
                double d = Math.sqrt(dx * dx + dy * dy);
                int a = 0;
                if (d < 1f) {a = (int) (Math.pow(1f - d, 2.2) * 255f); }
                p.drawPixel(x, y, 0xFFFFFF00 | a);
            }
        }
        glowTex = new Texture(p);
        p.dispose();
        glowRegion = new TextureRegion(glowTex);
    }

    /** Маленькое яркое пятно для пакетов данных, бегущих по линиям. */
    private void createDataGlow() {
        // A 24x24 sprite with exponent 1.8, slightly fuller than the node glow. At d = 0.5 alpha
        // is about 0.287 × 255 = 73.
        int size = 24;
        Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        double c = size / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = (x + 0.5f - c) / c, dy = (y + 0.5f - c) / c;
                double d = Math.sqrt(dx * dx + dy * dy);
                int a = 0;
                if (d < 1f) { a = (int) (Math.pow(1f - d, 1.8) * 255f); }
                p.drawPixel(x, y, 0xFFFFFF00 | a);
            }
        }
        dataGlowTex = new Texture(p);
        p.dispose();
        dataGlowRegion = new TextureRegion(dataGlowTex);
    }

    /**
     * Вытянутая текстура для связей: мягкий спад к краям по ширине и сужение на концах.
     * Растягивается по длине синапса.
     */
    private Texture createBeamTexture() {
        // Alpha is the product of a cross-section falloff and an end taper. Across the 32 rows, ty
        // runs from near 1 at the top and bottom rows to about 0.03 at the centre rows, so the
        // middle is nearly opaque. Along the 64 columns, the first and last tenth fade linearly:
        // column 3 gives tx ≈ 0.048 and taper ≈ 0.48, while column 0 is fully transparent.
        int w = 64, h = 32;
        Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        double cy = (h - 1) / 2f;
        for (int y = 0; y < h; y++) {
            double ty = Math.abs(y - cy) / (cy + 0.5f);       // 1 на краях
            double radial = Math.pow(1f - ty, 2.4);
            for (int x = 0; x < w; x++) {
                double tx = x / (double) (w - 1);                          // 0..1
                double edge = Math.min(tx, 1f - tx);                        // 0 у концов
                double taper = Math.min(1f, edge / 0.1);
                int ai = (int) (radial * taper * 255f);
                p.drawPixel(x, y, 0xFFFFFF00 | ai);
            }
        }
        Texture tex = new Texture(p);
        p.dispose();
        return tex;
    }

    /** Создаёт текстуру балки. */
    private void loadTextures() {
        // Called from show after the glow sprites. While beamRegion is null, render falls back to
        // thin lines.
        beamTex = createBeamTexture();
        beamRegion = new TextureRegion(beamTex);
    }

    /** Генерирует случайные звёзды в 3 слоях. */
    private void generateStars() {
        // Fixed seed, so the same stars, sizes, phases and tints are produced every time.
        Random rnd = new Random(1337);
        starLayers.clear();
        for (int li = 0; li < LAYER_COUNT.length; li++) {
            List<Star> layer = new ArrayList<>();
            for (int i = 0; i < LAYER_COUNT[li]; i++) {
                Star s = new Star();
                s.x = rnd.nextDouble() * STAR_TILE;
                s.y = rnd.nextDouble() * STAR_TILE;
                s.size = LAYER_SIZE_MIN[li] + rnd.nextDouble() * (LAYER_SIZE_MAX[li] - LAYER_SIZE_MIN[li]);
                s.phase = rnd.nextDouble() * Math.PI * 2f;
                // twinkleSpeed ranges over 0.3..1.2 rad/s. About 60% of stars get twinkleAmount 0
                // and never dim; the rest dim by 10–20% at the bottom of their wave.
                s.twinkleSpeed = 0.3 + rnd.nextDouble() * 0.9;
                // Большинство не мерцает, остальные слегка гаснут.
                s.twinkleAmount = rnd.nextDouble() < 0.6 ? 0f : 0.1 + rnd.nextDouble() * 0.1;
                // Цвет: преимущественно белый, часть с холодной/тёплой тонировкой.
                float t = rnd.nextFloat();
                // The ranges of t split the stars into 70% white, 15% cool blue tint and 15% warm
                // tint.
                if (t < 0.7f) { s.r = 1f; s.g = 1f; s.b = 1f; }
                else if (t < 0.85f) { s.r = 0.75f; s.g = 0.85f; s.b = 1.0f; }
                else { s.r = 1.0f; s.g = 0.85f; s.b = 0.7f; }
                layer.add(s);
            }
            starLayers.add(layer);
        }
    }

    /**
     * Remainder that always lies in [0, n) for positive n, unlike Java's %, which keeps the sign
     * of a. mod(-5, 2400) returns 2395, while -5 % 2400 gives -5. The star field relies on this to
     * wrap stars when the camera moves into negative coordinates.
     */
    private static double mod(double a, double n) {
        double r = a % n;
        return r < 0 ? r + n : r;
    }

    /** Звёзды параллаксят: ближний слой смещается сильнее. */
    private void renderStarField() {
        // Stars are drawn in screen pixels through screenCamera. Each layer shifts opposite to the
        // world camera position by its depth factor, so far layers move less than near ones.
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        worldBatch.setProjectionMatrix(screenCamera.combined);
        worldBatch.begin();
        for (int li = 0; li < starLayers.size(); li++) {
            // layerZoom example: zoomLevel 2 with depth 0.8 gives 1 + 1 × 0.8 = 1.8, while depth
            // 0.25 gives only 1.25.
            double f = LAYER_DEPTH[li];
            // Ближние слои сильнее реагируют на зум.
            double layerZoom = 1.0f + (zoomLevel - 1.0f) * f;
            double offX = worldCamera.position.x * f;
            double offY = worldCamera.position.y * f;
            float layerAlpha = (float) LAYER_ALPHA[li];
            for (Star s : starLayers.get(li)) {
                // Wraps the star into the tile and recentres it to [-1200, 1200) around the screen
                // centre. For example, s.x 100 with offX 75 gives 25 - 1200 = -1175 before zoom is
                // applied.
                double sx = mod(s.x - offX, STAR_TILE) - STAR_TILE / 2f;
                double sy = mod(s.y - offY, STAR_TILE) - STAR_TILE / 2f;
                float screenX = (float) (w / 2f + sx * layerZoom);
                float screenY = (float) (h / 2f + sy * layerZoom);
                // The 50-pixel margin keeps stars that are partly visible at the border, while
                // skipping ones far off screen.
                if (screenX < -50 || screenX > w + 50 || screenY < -50 || screenY > h + 50) {
                    continue;
                }
                // Мерцание: яркость проседает от 1 по синусу.
                double wave = 0.5f + 0.5f * Math.sin(worldTime * s.twinkleSpeed + s.phase);
                // Brightness stays within [1 - twinkleAmount, 1]. For example, an amount of 0.15
                // at the wave peak gives 0.85.
                double tw = 1.0f - s.twinkleAmount * wave;
                float size = (float) (s.size * (0.8 + 0.4 * layerZoom));
                worldBatch.setColor(s.r, s.g, s.b, (float) (tw * layerAlpha));
                worldBatch.draw(starGlowRegion, screenX - size / 2f, screenY - size / 2f, size, size);
            }
        }
        worldBatch.end();
        // Resets the tint so the next draw on this shared batch starts untinted.
        worldBatch.setColor(1f, 1f, 1f, 1f);
    }

    /**
     * Gives every current node its own flicker phases and speeds and a first arc delay of 0.5–2 s.
     * The seed is fixed, so the same node order gets the same effects. Only show calls this, so
     * nodes added later have no entry and are skipped by the effect passes.
     */
    private void ensureFx() {
        fxMap.clear();
        Random rnd = new Random(4242);
        for (NeuronView nv : neuronViews) {
            NodeFx fx = new NodeFx();
            fx.phase1 = rnd.nextDouble() * Math.PI * 2f;
            fx.phase2 = rnd.nextDouble() * Math.PI * 2f;
            fx.speed1 = 5f + rnd.nextDouble() * 4f;
            fx.speed2 = 19f + rnd.nextDouble() * 10f;
            fx.arcTimer = 0.5f + rnd.nextDouble() * 1.5f;
            fxMap.put(nv.model.id, fx);
        }
    }

    /** Цвет, отражающий тип + состояние узла. */
    private Color colorFor(NeuronView nv) {
        // Failure states override type: a HACKED, OVERLOADED or OFFLINE node is coloured by its
        // state whatever its type. Only otherwise does the type decide the colour.
        switch (nv.model.state) {
            case HACKED:     return tmpColor.set(1.00f, 0.25f, 0.30f, 1f);  // красный
            case OVERLOADED: return tmpColor.set(1.00f, 0.60f, 0.20f, 1f);  // оранжевый
            case OFFLINE:    return tmpColor.set(0.35f, 0.40f, 0.45f, 1f);  // тускло-серый
            default: break;
        }
        switch (nv.model.type) {
            case HUMAN: return tmpColor.set(0.25f, 1.0f, 0.55f, 1f);
            case AI:    return tmpColor.set(0.30f, 0.75f, 1.0f, 1f);
            case CORE:  return tmpColor.set(0.80f, 0.50f, 1.0f, 1f);
            // Any other type lands here, such as the EMPTY nodes of the generated network.
            default:    return tmpColor.set(0.45f, 0.70f, 0.80f, 1f);
        }
    }

    /**
     * Sum of a slow and a fast sine around 0.86, so the result stays within 0.72..1.0. It
     * multiplies the alpha of every node layer.
     */
    private double flickerOf(NodeFx fx) {
        return 0.86 + 0.1 * Math.sin(worldTime * fx.speed1 + fx.phase1)
                + 0.04 * Math.sin(worldTime * fx.speed2 + fx.phase2);
    }

    private float[] generateArc(double radius) {
        // Segment count ranges over SPARK_SEGMENTS_MIN..SPARK_SEGMENTS_MAX inclusive, 8..12.
        int segments = SPARK_SEGMENTS_MIN + fxRandom.nextInt(SPARK_SEGMENTS_MAX - SPARK_SEGMENTS_MIN + 1);
        double a0 = fxRandom.nextDouble() * Math.PI * 2f;
        // Angular span of 0.5..1.1 radians with a random sign, so an arc runs clockwise or
        // counter-clockwise from its random start angle.
        double span = (SPARK_SPAN_MIN + fxRandom.nextDouble() * (SPARK_SPAN_MAX - SPARK_SPAN_MIN)) * (fxRandom.nextBoolean() ? 1 : -1);
        // segments + 1 points stored as x,y pairs, which gives exactly segments line pieces.
        float[] pts = new float[(segments + 1) * 2];
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            double ang = a0 + span * t;
            // The base radius bulges from 0.98 × radius at the ends to 1.08 × radius in the
            // middle. Interior points then get a random radial wobble of up to ±6% of radius; the
            // two end points are left unperturbed.
            double rad = radius * (0.98 + 0.1 * Math.sin(t * Math.PI));
            if (i != 0 && i != segments) {
                rad += (fxRandom.nextDouble() - 0.5f) * radius * SPARK_WOBBLE;
            }
            pts[i * 2] = (float) (Math.cos(ang) * rad);
            pts[i * 2 + 1] = (float) (Math.sin(ang) * rad);
        }
        return pts;
    }

    /**
     * Each arc gets fresh geometry, a lifetime of 0.18–0.38 s and a jitter phase. Arcs accumulate
     * in fx.arcs until updateFx removes them.
     */
    private void spawnArcs(NodeFx fx, double radius, int count) {
        for (int i = 0; i < count; i++) {
            Arc a = new Arc();
            a.pts = generateArc(radius);
            a.maxLife = SPARK_LIFE_MIN + fxRandom.nextDouble() * (SPARK_LIFE_MAX - SPARK_LIFE_MIN);
            a.life = a.maxLife;
            a.phase = fxRandom.nextDouble() * Math.PI * 2f;
            fx.arcs.add(a);
        }
    }

    /**
     * Ages every arc and removes expired ones through the iterator, which avoids a concurrent
     * modification error. When a node's timer runs out, it spawns new arcs and draws the next
     * interval from that state's range.
     */
    private void updateFx(float delta) {
        for (NeuronView nv : neuronViews) {
            NodeFx fx = fxMap.get(nv.model.id);
            if (fx == null) continue;

            Iterator<Arc> it = fx.arcs.iterator();
            while (it.hasNext()) {
                Arc a = it.next();
                a.life -= delta;
                if (a.life <= 0) {
                    it.remove();
                }
            }

            fx.arcTimer -= delta;
            if (fx.arcTimer <= 0) {
                Neuron.State st = nv.model.state;
                // OFFLINE and dead nodes spawn nothing. The timer below is still reset, so they
                // are checked again after the next interval.
                if (st != Neuron.State.OFFLINE && !nv.model.dead) {
                    spawnArcs(fx, nv.radius * SPARK_RADIUS, SPARK_COUNT_MIN + fxRandom.nextInt(SPARK_COUNT_MAX - SPARK_COUNT_MIN + 1));
                }
                double lo, hi;
                switch (st) {
                    case HACKED:     lo = SPARK_INTERVAL_HACK_MIN; hi = SPARK_INTERVAL_HACK_MAX; break;
                    case OVERLOADED: lo = SPARK_INTERVAL_OVER_MIN; hi = SPARK_INTERVAL_OVER_MAX; break;
                    case ACTIVE:
                    case OFFLINE:
                    default:         lo = SPARK_INTERVAL_MIN; hi = SPARK_INTERVAL_MAX; break;
                }
                // Example: OVERLOADED with a random value of 0.5 gives 0.6 + 0.5 × 1.0 = 1.1 s
                // until the next arc.
                fx.arcTimer = lo + fxRandom.nextDouble() * (hi - lo);
            }
        }
    }

    /**
     * Reads the model's own signal. render separately asks WorldSim for the signal that drives
     * beam brightness.
     */
    private double signalOf(NeuronView nv) {
        return nv.model.signalStrength;
    }

    /** Энерго-сферы: внешняя аура, 3 плавающие молекулы, внутреннее ядро + дуги. */
    private void renderEnergyBalls() {
        // Сферы: аддитивный batch.
        worldBatch.setProjectionMatrix(worldCamera.combined);
        // The first pass draws every sprite layer in one batch; the second pass draws arcs as
        // lines. Dead nodes and nodes without effect state are skipped in both passes.
        worldBatch.begin();
        for (NeuronView nv : neuronViews) {
            if (nv.model.dead) continue;
            NodeFx fx = fxMap.get(nv.model.id);
            if (fx == null) continue;
            Color c = colorFor(nv);
            double flick = flickerOf(fx);
            // OFFLINE nodes draw at 30% alpha.
            float dim = nv.model.state == Neuron.State.OFFLINE ? 0.30f : 1f;
            double sig = signalOf(nv);
            float cx = (float) nv.x;
            float cy = (float) nv.y;
            float r = (float) nv.radius;

            // заглушённая глубокая аура
            float halo = r * NEURON_HALO_SIZE * (float) (1.0f + 0.06 * Math.sin(worldTime * fx.speed1 + fx.phase2));
            // Halo alpha grows with signal. A signal of 0.5 gives (0.08 + 0.07) × flicker × dim,
            // about 0.13 at a flicker of 0.86.
            worldBatch.setColor(c.r, c.g, c.b, (float) ((NEURON_HALO_ALPHA + 0.14 * sig) * flick * dim));
            worldBatch.draw(glowRegion, cx - halo / 2f, cy - halo / 2f, halo, halo);

            // 3 плавающие молекулы по кругу (тусклые, блуждают вокруг ядра)
            double blobOrbit = r * (NEURON_BLOB_ORBIT + 0.25f * Math.sin(worldTime * 0.9 + fx.phase2));
            double blobSize = r * (NEURON_BLOB_SIZE + 0.5f * Math.sin(worldTime * 1.7 + fx.phase1));
            double blobSpin = worldTime * 0.5f + fx.phase1;
            for (int k = 0; k < 3; k++) {
                // The three blobs sit 2.094 rad apart, a third of a turn, and orbit together.
                double wa = blobSpin + k * 2.094;
                float bx = (float) (cx + Math.cos(wa) * blobOrbit);
                float by = (float) (cy + Math.sin(wa) * blobOrbit);
                float bs = (float) blobSize;
                worldBatch.setColor(c.r, c.g, c.b, (float) (NEURON_BLOB_ALPHA * flick * dim * (0.5f + sig)));
                worldBatch.draw(glowRegion, bx - bs / 2f, by - bs / 2f, bs, bs);
            }

            // средняя оболочка — яркая, с оттенком
            float mid = r * NEURON_MID_SIZE;
            worldBatch.setColor(c.r, c.g, c.b, (float) ((NEURON_MID_ALPHA + 0.28 * sig) * flick * dim));
            worldBatch.draw(glowRegion, cx - mid / 2f, cy - mid / 2f, mid, mid);

            // ядро — маленькое, почти белое, крупнее по сигналу
            float core = r * NEURON_CORE_SIZE * (float) (1.0f + 0.18 * sig);
            // The core tint moves 70% of the way to white, keeping a hint of the type colour. A
            // HUMAN red channel of 0.25 becomes 0.25 + 0.75 × 0.7 = 0.775.
            worldBatch.setColor(c.r + (1f - c.r) * 0.7f,
                    c.g + (1f - c.g) * 0.7f,
                    c.b + (1f - c.b) * 0.7f,
                    (float) ((NEURON_CORE_ALPHA + 0.25f * sig) * flick * dim));
            worldBatch.draw(glowRegion, cx - core / 2f, cy - core / 2f, core, core);
        }
        worldBatch.end();
        // Resets the tint before the shape pass.
        worldBatch.setColor(1f, 1f, 1f, 1f);

        // Дуги: аддитивные линии.
        shapeRenderer.setProjectionMatrix(worldCamera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        // ShapeRenderer draws through global GL state, so blending is set to additive here and
        // restored to normal alpha blending after end.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        for (NeuronView nv : neuronViews) {
            if (nv.model.dead) continue;
            NodeFx fx = fxMap.get(nv.model.id);
            if (fx == null) continue;
            Color c = colorFor(nv);
            float cx = (float) nv.x;
            float cy = (float) nv.y;
            for (Arc a : fx.arcs) {
                float k = (float) (a.life / a.maxLife);
                // k falls from 1 to 0 over the arc's life, so sin(πk) fades the arc in and then
                // out, peaking at SPARK_ALPHA halfway through.
                float alpha = (float) (SPARK_ALPHA * Math.sin(Math.PI * k));
                shapeRenderer.setColor(
                        c.r + (1f - c.r) * 0.3f,
                        c.g + (1f - c.g) * 0.3f,
                        c.b + (1f - c.b) * 0.3f,
                        alpha);
                // Draws one line per consecutive point pair. Jitter is computed from the vertex
                // index, so a segment's end and the next segment's start get the same offset and
                // the bolt stays connected while it shivers.
                for (int i = 0; i + 3 < a.pts.length; i += 2) {
                    int seg = i / 2;
                    float j1x = (float) (Math.sin(worldTime * 31f + a.phase + seg * 1.7) * SPARK_JITTER);
                    float j1y = (float) (Math.cos(worldTime * 27f + a.phase + seg * 2.3) * SPARK_JITTER);
                    float j2x = (float) (Math.sin(worldTime * 31f + a.phase + (seg + 1) * 1.7) * SPARK_JITTER);
                    float j2y = (float) (Math.cos(worldTime * 27f + a.phase + (seg + 1) * 2.3) * SPARK_JITTER);
                    shapeRenderer.line(cx + a.pts[i] + j1x, cy + a.pts[i + 1] + j1y,
                            cx + a.pts[i + 2] + j2x, cy + a.pts[i + 3] + j2y);
                }
            }
        }
        shapeRenderer.end();
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** Инициализация астроцита: берём его из GameContext, чтоб состояние переживало экраны. */
    private void initAstrocyte() {
        // Reuses the shared astrocyte when one exists, keeping its position, orders and control
        // across screens. Only the first time does it create one at the origin.
        astrocyte = GameContext.getAstrocyte();
        if (astrocyte == null) {
            astrocyte = new Astrocyte("astro_0", 0, 0);
            GameContext.setAstrocyte(astrocyte);
        }
        astrocyteView = new AstrocyteView(astrocyte);
        tendrils.clear();
        // Fixed seed, so the same twelve tendrils appear every time. There is one every 30° with
        // up to ±0.25 rad of jitter, each 150–320 units long, and 70% of them get a side branch
        // starting 45–75% along the tendril.
        Random rnd = new Random(777);
        int count = 12;
        for (int i = 0; i < count; i++) {
            Tendril td = new Tendril();
            td.baseAngle = i / (double) count * Math.PI * 2f + (rnd.nextDouble() - 0.5f) * 0.5f;
            td.length = 150f + rnd.nextDouble() * 170f;
            td.phase = rnd.nextDouble() * Math.PI * 2f;
            td.speed = 1.2 + rnd.nextDouble() * 1.6;
            td.amp = 14f + rnd.nextDouble() * 18f;
            td.segments = 14;
            if (rnd.nextDouble() < 0.7) {
                td.branchAt = 0.45 + rnd.nextDouble() * 0.3;
                td.branchAngle = (rnd.nextBoolean() ? 1 : -1) * (0.5f + rnd.nextDouble() * 0.7);
                td.branchLength = td.length * (0.35 + rnd.nextDouble() * 0.3);
                td.branchPhase = rnd.nextDouble() * Math.PI * 2f;
            } else {
                td.branchAt = -1;
            }
            tendrils.add(td);
        }
    }

    /**
     * A live node counts as needy when its signal is below 0.45, it is OVERLOADED or OFFLINE, or
     * its capsule hunger exceeds 0.75. Dead nodes never qualify.
     */
    private boolean isNeedy(NeuronView nv) {
        return !nv.model.dead && (nv.model.signalStrength < 0.45
                || nv.model.state == Neuron.State.OVERLOADED
                || nv.model.state == Neuron.State.OFFLINE
                || GameContext.getCapsule(nv.model.id).hunger > 0.75f);
    }

    /** Ближайший нуждающийся узел — астроцит автоцелится, если нет приказа. */
    private String findNeedyNeuronId() {
        // Picks the needy node with the smallest squared distance to the astrocyte; squared
        // distances keep the same order without a sqrt. Returns null when no node is needy. Among
        // equally close nodes, the first one wins.
        String best = null;
        double bestD = Double.MAX_VALUE;
        for (NeuronView nv : neuronViews) {
            if (!isNeedy(nv)) {
                continue;
            }
            double dx = nv.x - astrocyte.x, dy = nv.y - astrocyte.y;
            double d2 = dx * dx + dy * dy;
            if (d2 < bestD) {
                bestD = d2;
                best = nv.model.id;
            }
        }
        return best;
    }

    /**
     * Runs once per frame in a fixed order: drift and timers, take a queued order, otherwise let a
     * loaded control program choose a target, validate the target, step control with sensors,
     * move, apply feeding or repair, and finally drift when idle. Validation must come before
     * movement, so that target, if still set, points to a live node view.
     */
    private void updateAstrocyte(float delta) {
        if (astrocyte == null) {
            return;
        }
        // Example: at 60 fps, patrolling adds 0.35/60 ≈ 0.006 per frame.
        astroDrift += delta * (astrocyte.state == Astrocyte.State.PATROLLING ? 0.35 : 0.12);
        // Energy is pinned to 100 every frame.
        astrocyte.energy = 100; // энергия не расходуется

        // таймер луча действия убывает
        if (!astrocyte.manualControl) {
            astrocyte.actionBeamT = Math.max(0, astrocyte.actionBeamT - delta);
        }

        // Принимаем новый приказ, когда цель сброшена.
        if (astrocyte.targetNeuron == null) {
            // Orders are polled only while no target is set, so a queued order waits until the
            // current target is cleared. A PATROL order changes the state without setting a
            // target.
            Astrocyte.Order order = astrocyte.poll();
            if (order != null) {
                if (order.type == Astrocyte.OrderType.PATROL) {
                    astrocyte.state = Astrocyte.State.PATROLLING;
                    showToast("Астроцит: режим патрулирования");
                } else {
                    astrocyte.targetNeuron = order.target;
                    astrocyte.targetIsAuto = false;
                    astrocyte.lastPower = order.power;
                    astrocyte.state = order.type == Astrocyte.OrderType.FEED
                            ? Astrocyte.State.FEEDING : Astrocyte.State.REPAIRING;
                }
            }
        }

        // С загруженным управлением: назначенная цель, иначе ближайший нуждающийся узел.
        if (astrocyte.targetNeuron == null && astrocyte.control.isLoaded()) {
            // Reached only when no order or earlier target applies. An assigned target is used
            // only if a view with that id exists; otherwise the nearest needy node becomes an
            // automatic target.
            String assigned = astrocyte.control.assignedTarget();
            if (assigned != null && getViewById(assigned) != null) {
                astrocyte.targetNeuron = assigned;
                astrocyte.targetIsAuto = false;
            } else {
                String auto = findNeedyNeuronId();
                if (auto != null) {
                    astrocyte.targetNeuron = auto;
                    astrocyte.targetIsAuto = true;
                }
            }
        }

        // Each check below clears the target and leaves target null. tdist then becomes
        // Double.MAX_VALUE and near stays false for the rest of the frame.
        NeuronView target = astrocyte.targetNeuron != null ? getViewById(astrocyte.targetNeuron) : null;
        // Цель пропала — сбрасываем.
        if (astrocyte.targetNeuron != null && target == null) {
            astrocyte.targetNeuron = null;
            astrocyte.targetIsAuto = false;
            astrocyte.state = Astrocyte.State.IDLE;
        }
        // Мёртвая цель — сбрасываем.
        if (target != null && target.model.dead) {
            astrocyte.targetNeuron = null;
            astrocyte.targetIsAuto = false;
            astrocyte.state = Astrocyte.State.IDLE;
            target = null;
        }
        // Авто-цель больше не нуждается — отцепляемся.
        if (target != null && astrocyte.targetIsAuto && !isNeedy(target)) {
            // Dropping an automatic target leaves the state unchanged. A manually ordered target
            // is kept even after the node is healthy.
            astrocyte.targetNeuron = null;
            astrocyte.targetIsAuto = false;
            target = null;
        }

        // Управление читает сенсоры и делает шаг.
        astrocyte.control.updateSensors(astrocyte, target);
        // updateSensors above receives the validated target, possibly null, before step advances
        // the control program.
        astrocyte.control.step(delta);

        // Using Double.MAX_VALUE when there is no target makes near false. That guards every
        // target dereference inside the near blocks.
        double tdist = target != null ? Math.sqrt(Math.pow(target.x - astrocyte.x, 2)
                + Math.pow(target.y - astrocyte.y, 2)) : Double.MAX_VALUE;
        // Actions apply within 80 world units of the target centre.
        boolean near = tdist < 80f;

        if (astrocyte.manualControl && target != null) {
            // Ручной полёт ведёт GameContext.
            GameContext.tickManualFlight(delta);
        } else if (astrocyte.control.isLoaded()) {
            // Движение по вектору двигателя от управления.
            double speed = 80.0 * delta;
            // The engine vector is scaled by 80 units per second, so a unit vector at delta 0.016
            // moves 1.28 units. Below a squared length of 1e-8 the vector counts as zero and the
            // autopilot takes over.
            Vector2 ev = astrocyte.control.getEngineVector();
            if (ev.len2() > 1e-8) {
                astrocyte.x += ev.x * speed;
                astrocyte.y += ev.y * speed;
            } else if (target != null && tdist > 5f) {
                // Сеть молчит — автопилот за данной целью.
                double sp = 60.0 * delta;
                // Moves 60 units per second straight toward the target along the unit direction.
                // Movement stops within 5 units, which keeps the division away from zero.
                astrocyte.x += (target.x - astrocyte.x) / tdist * sp;
                astrocyte.y += (target.y - astrocyte.y) / tdist * sp;
            }
            if (near) {
                // Кормление и ремонт по активным командам управления.
                if (astrocyte.control.isFeedActive() && target.model.state != Neuron.State.OFFLINE) {
                    // Feed per frame scales with the control network's "feed" signal, but never
                    // below half. Delta 0.016 with a signal of 0.2 gives 0.5 × 0.016 × 0.5 = 0.004
                    // of signal, and the capsule receives 90% of that.
                    double amount = 0.5f * delta * Math.max(0.5f, astrocyte.control.net().getSignal("feed"));
                    target.model.signalStrength = Math.min(1f, target.model.signalStrength + amount);
                    GameContext.getCapsule(target.model.id).feed(amount * 0.9);
                }
                // A repair costs 5 neurotrophin. If spendNeurotrophin returns false, the node
                // stays failing and a toast is shown. After a successful repair the node is
                // ACTIVE, so the condition no longer holds on later frames.
                if (astrocyte.control.isRepairActive()
                        && (target.model.state == Neuron.State.OVERLOADED
                        || target.model.state == Neuron.State.OFFLINE) && !target.model.dead) {
                    if (GameContext.spendNeurotrophin(5f)) {
                        target.model.state = Neuron.State.ACTIVE;
                        target.model.apoptosis = 0;
                        showToast("Астроцит отремонтировал узел " + target.model.id + " (-5 NT)");
                    } else {
                        showToast("Недостаточно нейротрофина для ремонта (нужно 5 NT)");
                    }
                }
                // Мёртвый узел не ремонтируется.
                if (astrocyte.control.isRepairActive() && target.model.dead) {
                    showToast("Узел " + target.model.id + " мёртв: апоптоз необратим");
                }
            }
        } else if (target != null && tdist > 5f) {
            // Без управления — прямо к цели.
            double sp = 60.0 * delta;
            astrocyte.x += (target.x - astrocyte.x) / tdist * sp;
            astrocyte.y += (target.y - astrocyte.y) / tdist * sp;
        }
        // Ручной приказ применяется по прибытии.
        if (near && !astrocyte.targetIsAuto && !astrocyte.manualControl
                && (astrocyte.state == Astrocyte.State.FEEDING || astrocyte.state == Astrocyte.State.REPAIRING)) {
            // A manual order is applied once on arrival; then the target is cleared and the state
            // returns to IDLE. Feeding adds 60% of the order's power to the signal, capped at 1,
            // and 50% to the capsule, so a power of 0.5 gives +0.3 signal. OFFLINE nodes cannot be
            // fed.
            if (astrocyte.state == Astrocyte.State.FEEDING) {
                if (target.model.state != Neuron.State.OFFLINE) {
                    target.model.signalStrength = Math.min(1f, target.model.signalStrength + astrocyte.lastPower * 0.6);
                    GameContext.getCapsule(target.model.id).feed(astrocyte.lastPower * 0.5f);
                    showToast("Астроцит накормил узел " + target.model.id
                            + ": сытость " + String.format(Locale.US, "%.0f",
                            GameContext.getCapsule(target.model.id).satiation() * 100) + "%");
                }
            } else if ((target.model.state == Neuron.State.OVERLOADED || target.model.state == Neuron.State.OFFLINE) && !target.model.dead) {
                if (GameContext.spendNeurotrophin(5f)) {
                    target.model.state = Neuron.State.ACTIVE;
                    target.model.apoptosis = 0;  // восстановлен — апоптоз сброшен
                    showToast("Астроцит отремонтировал узел " + target.model.id + " (-5 NT)");
                } else {
                    showToast("Недостаточно нейротрофина для ремонта (нужно 5 NT)");
                }
            } else if (target.model.dead) {
                showToast("Узел " + target.model.id + " мёртв: апоптоз необратим");
            }
            astrocyte.targetNeuron = null;
            astrocyte.state = Astrocyte.State.IDLE;
        }

        // Idle: без управления — лёгкий дрейф вокруг центра (патруль шире).
        if (!astrocyte.control.isLoaded() && astrocyte.targetNeuron == null && !astrocyte.manualControl) {
            // With no control program and no target, the astrocyte eases toward a point moving on
            // a Lissajous curve around the origin. The radius is 120 while patrolling and 24
            // otherwise.
            double orbit = astrocyte.state == Astrocyte.State.PATROLLING ? 120f : 24f;
            double tx = Math.cos(astroDrift) * orbit;
            double ty = Math.sin(astroDrift * 0.8) * orbit;
            // Exponential easing: at delta 1/60, k is 0.025, so each frame covers 2.5% of the
            // remaining distance wherever the astrocyte starts.
            double k = Math.min(1f, delta * 1.5);
            astrocyte.x += (tx - astrocyte.x) * k;
            astrocyte.y += (ty - astrocyte.y) * k;
        }
    }

    /**
     * Точка щупальца по параметру s ∈ [0..1]: от клетки вдоль angle,
     * с волной и более слабой второй гармоникой.
     */
    private Vector2 tendrilPoint(float ox, float oy, double angle, double len, Tendril td, double t, double s) {
        // The wave is applied perpendicular to the tendril direction and multiplied by s (s² for
        // the second harmonic). At s = 0 the point sits exactly at the origin, and the sway grows
        // toward the tip. Returns tmpVec, which the next call overwrites.
        double radial = len * s;
        double wave = td.amp * Math.sin(s * 6f - t * td.speed + td.phase) * s
                + td.amp * 0.5f * Math.sin(s * 11f + t * td.speed * 0.7 + td.phase * 2f) * s * s;
        double cx = ox + Math.cos(angle) * radial - Math.sin(angle) * wave;
        double cy = oy + Math.sin(angle) * radial + Math.cos(angle) * wave;
        return tmpVec.set((float) cx, (float) cy);
    }

    /** Рисует щупальце аддитивными «бусами», тающими к концу. */
    private void drawTendrilSprites(float ox, float oy, double angle, double len, Tendril td,
            double t, Color col, double alphaScale, boolean thin) {
        // Beads run over i = 1..seg, skipping s = 0, so no bead sits on the cell centre. Thin
        // branches use 8 beads and smaller sizes.
        int seg = thin ? 8 : td.segments;
        for (int i = 1; i <= seg; i++) {
            double s = i / (double) seg;
            Vector2 p = tendrilPoint(ox, oy, angle, len, td, t, s);
            float px = p.x, py = p.y;
            // Main tendril beads shrink from about 16 units near the body to 6.5 at the tip (14 ×
            // 0.25 + 3). Their alpha falls to 15% of its starting value.
            float size = (float) ((thin ? 8 : 14) * (1f - 0.75f * s) + 3f);
            float alpha = (float) ((thin ? 0.3 : 0.45) * (1f - s * 0.85) * alphaScale);
            worldBatch.setColor(col.r, col.g, col.b, alpha);
            worldBatch.draw(glowRegion, px - size / 2f, py - size / 2f, size, size);
        }
    }

    /** Линии-«позвоночник» щупальца (ShapeRenderer): тонкие цепочки сегментов, тают к концу. */
    private void drawTendrilSpine(float ox, float oy, double angle, double len, Tendril td,
            double t, Color col) {
        // Starts at s = 0.05 and continues from the second segment, so the first line joins that
        // near-centre point to s = 2/segments. x and y are copied out of the shared vector before
        // the next tendrilPoint call overwrites it.
        Vector2 first = tendrilPoint(ox, oy, angle, len, td, t, 0.05);
        float px = first.x, py = first.y;
        for (int i = 2; i <= td.segments; i++) {
            double s = i / (double) td.segments;
            Vector2 p = tendrilPoint(ox, oy, angle, len, td, t, s);
            float cx = p.x, cy = p.y;
            shapeRenderer.setColor(col.r, col.g, col.b, (float) (0.55 * (1f - s * 0.9)));
            shapeRenderer.line(px, py, cx, cy);
            px = cx; py = cy;
        }
    }

    /**
     * Рисует щупальца и ядро астроцита в мировых координатах.
     * Если есть цель — три первых щупальца тянутся к ней веером,
     * остальные расходятся радиально.
     */
    private void renderAstrocyte() {
        // Draws in two passes, like the nodes: sprite beads, spikes, halo and core in the additive
        // batch, then spine lines with the shape renderer. The target lookup is repeated here from
        // the current targetNeuron.
        if (astrocyte == null || astrocyteView == null) {
            return;
        }
        float x = (float) astrocyte.x;
        float y = (float) astrocyte.y;
        double t = worldTime;
        Color tCol = astrocyteView.tentacleColor;
        Color cCol = astrocyteView.coreColor;

        // Угол и расстояние до цели.
        Double targetAngle = null;
        double targetDist = 0;
        if (astrocyte.targetNeuron != null) {
            NeuronView tv = getViewById(astrocyte.targetNeuron);
            if (tv != null) {
                targetAngle = Math.atan2(tv.y - astrocyte.y, tv.x - astrocyte.x);
                targetDist = Math.sqrt(Math.pow(tv.x - astrocyte.x, 2)
                        + Math.pow(tv.y - astrocyte.y, 2));
            }
        }

        // ===== щупальца и ядро (спрайты, аддитивно) =====
        worldBatch.setProjectionMatrix(worldCamera.combined);
        worldBatch.begin();
        int ti = 0;
        for (Tendril td : tendrils) {
            double angle = td.baseAngle + astroDrift * 0.5f;
            double len = td.length * (1f + 0.08 * Math.sin(t * 0.9 + td.phase));
            double reach = 1f;
            // With a target, tendrils 0, 1 and 2 fan out at -0.25, 0 and +0.25 rad around the
            // target direction. Their length is the target distance, at least 60 and at most 1.8×
            // the tendril's own length, so a length of 200 and a distance of 500 give 360.
            if (targetAngle != null && ti < 3) {
                angle = targetAngle + (ti - 1) * 0.25f;
                len = Math.min(td.length * 1.8, Math.max(60f, targetDist));
                reach = 1.3;
            }
            drawTendrilSprites(x, y, angle, len, td, t, tCol, reach, false);
            // Тонкие ветви-усики.
            if (td.branchAt >= 0) {
                Vector2 bp = tendrilPoint(x, y, angle, len, td, t, td.branchAt);
                // bp is the shared vector, but its fields are read as arguments before
                // drawTendrilSprites calls tendrilPoint again.
                drawTendrilSprites(bp.x, bp.y, angle + td.branchAngle, td.branchLength,
                        td, t * 1.3 + td.branchPhase, tCol, reach * 0.6, true);
            }
            ti++;
        }
        // Звёздчатое ядро (центр + лучи).
        int spikes = 8;
        // Eight spikes 45° apart, rotating with astroDrift at twice the tendril rate. Each spike
        // is four beads shrinking from 22.2 to 8 units.
        for (int k = 0; k < spikes; k++) {
            double a = astroDrift * 2f + k * Math.PI * 2.0 / spikes;
            double spikeLen = 46f + 10f * Math.sin(t * 3f + k * 1.7);
            for (int s = 1; s <= 4; s++) {
                double f = s / 4f;
                float sx = (float) (x + Math.cos(a) * spikeLen * f);
                float sy = (float) (y + Math.sin(a) * spikeLen * f);
                float ss = (float) (26f * (1f - 0.7 * f) + 4f);
                worldBatch.setColor(cCol.r, cCol.g, cCol.b, (float) (0.3 * (1f - f * 0.8)));
                worldBatch.draw(glowRegion, sx - ss / 2f, sy - ss / 2f, ss, ss);
            }
        }
        float halo = 150f * (float) (1f + 0.05 * Math.sin(t * 2f));
        worldBatch.setColor(cCol.r, cCol.g, cCol.b, 0.22f);
        worldBatch.draw(glowRegion, x - halo / 2f, y - halo / 2f, halo, halo);
        float core = 60f;
        worldBatch.setColor(cCol.r + (1f - cCol.r) * 0.5f, cCol.g + (1f - cCol.g) * 0.5f,
                cCol.b + (1f - cCol.b) * 0.5f, 0.90f);
        worldBatch.draw(glowRegion, x - core / 2f, y - core / 2f, core, core);
        worldBatch.end();
        worldBatch.setColor(1f, 1f, 1f, 1f);

        // ===== линии-позвоночники щупалец (ShapeRenderer, аддитивно) =====
        shapeRenderer.setProjectionMatrix(worldCamera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        ti = 0;
        // Angle and length must be computed exactly as in the sprite pass so the spine lines run
        // through the beads. Any change to one pass needs the same change in the other.
        for (Tendril td : tendrils) {
            double angle = td.baseAngle + astroDrift * 0.5f;
            double len = td.length * (1f + 0.08 * Math.sin(t * 0.9 + td.phase));
            if (targetAngle != null && ti < 3) {
                angle = targetAngle + (ti - 1) * 0.25f;
                len = Math.min(td.length * 1.8, Math.max(60f, targetDist));
            }
            drawTendrilSpine(x, y, angle, len, td, t, tCol);
            ti++;
        }
        shapeRenderer.end();
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Generates a TrueType font at the given pixel size, limited to GameText.charset(), and
     * disposes the generator afterwards. If the file is missing or generation throws, an error is
     * logged and libGDX's default BitmapFont is returned, so the UI still renders.
     */
    private BitmapFont createFont(int size) {
        try {
            if (Gdx.files.internal(FONT_FILE).exists()) {
                FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal(FONT_FILE));
                FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
                parameter.size = size;
                parameter.characters = GameText.charset();
                BitmapFont font = generator.generateFont(parameter);
                generator.dispose();
                return font;
            } else {
                Gdx.app.error("FONT", "Файл шрифта не найден: " + FONT_FILE);
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "Не удалось сгенерировать шрифт: " + e.getMessage());
        }
        return new BitmapFont();
    }

    /** Простой однотонный Drawable — для кнопок и фонов. */
    private TextureRegionDrawable solidDrawable(Color color) {
        // One-pixel texture filled with the colour; Scene2d stretches it to any size.
        Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        p.setColor(color);
        p.fill();
        Texture t = new Texture(p);
        // Named by its GL handle, unique while it lives, so skin.dispose() frees it too.
        skin.add("solid-" + t.getTextureObjectHandle(), t);
        p.dispose();
        return new TextureRegionDrawable(new TextureRegion(t));
    }

    private void createSkin() {
        skin = new Skin();

        // Its padding becomes the windows' inner padding. The top height of 30 leaves room for the
        // title row.
        TextureRegionDrawable darkDrawable = solidDrawable(new Color(0.08f, 0.10f, 0.18f, 0.95f));
        darkDrawable.setTopHeight(30);
        darkDrawable.setLeftWidth(10);
        darkDrawable.setRightWidth(10);
        darkDrawable.setBottomHeight(10);

        TextureRegionDrawable btnUp = solidDrawable(new Color(0.20f, 0.35f, 0.50f, 1f));
        TextureRegionDrawable btnOver = solidDrawable(new Color(0.28f, 0.45f, 0.62f, 1f));
        TextureRegionDrawable btnDown = solidDrawable(new Color(0.15f, 0.26f, 0.38f, 1f));

        // Красная кнопка выхода.
        TextureRegionDrawable redUp = solidDrawable(new Color(0.75f, 0.15f, 0.15f, 1f));
        TextureRegionDrawable redOver = solidDrawable(new Color(0.90f, 0.25f, 0.25f, 1f));
        TextureRegionDrawable redDown = solidDrawable(new Color(0.55f, 0.10f, 0.10f, 1f));

        // Шрифт интерфейса (набор символов из GameText).
        BitmapFont uiFont = createFont(16);
        skin.add("dark", darkDrawable);
        // Styles are registered under the names Scene2d looks up by default. new Label(text,
        // skin), new TextButton(text, skin) and new Window(title, skin) therefore pick these
        // styles without naming them. The "red-button" style must be requested by name, as the
        // exit button does.
        skin.add("default-font", uiFont);

        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = uiFont;
        labelStyle.fontColor = Color.WHITE;
        skin.add("default", labelStyle);

        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = btnUp;
        buttonStyle.over = btnOver;
        buttonStyle.down = btnDown;
        buttonStyle.font = uiFont;
        buttonStyle.fontColor = Color.WHITE;
        skin.add("default", buttonStyle);

        TextButton.TextButtonStyle redButtonStyle = new TextButton.TextButtonStyle();
        redButtonStyle.up = redUp;
        redButtonStyle.over = redOver;
        redButtonStyle.down = redDown;
        redButtonStyle.font = uiFont;
        redButtonStyle.fontColor = Color.WHITE;
        skin.add("red-button", redButtonStyle);

        Window.WindowStyle windowStyle = new Window.WindowStyle();
        windowStyle.titleFont = uiFont;
        windowStyle.titleFontColor = Color.CYAN;
        windowStyle.background = darkDrawable;
        skin.add("default", windowStyle);
    }

    /**
     * Builds the multi-line capsule readout with Locale.US, so decimals use a dot. Fractions print
     * as whole percents; for example, oxygen 0.834 shows "83%". A dead node, or apoptosis above
     * 5%, appends a warning line.
     */
    private String capsuleText(NeuronView nv) {
        CapsuleState cs = GameContext.getCapsule(nv.model.id);
        String base = String.format(Locale.US,
                "Капсула: сытость %.0f%% (голод %.0f%%)\n" +
                        "кислород %.0f%% | отходы %.0f%% | стресс %.0f%%\n" +
                        "корпус %.0f%% | энергия %.0f%%\n" +
                        "Модули: %s",
                cs.satiation() * 100, cs.hunger * 100,
                cs.oxygen * 100, cs.waste * 100, cs.stress * 100,
                cs.hull * 100, cs.power * 100,
                cs.modulesText());
        if (nv.model.dead) {
            base += "\n[УЗЕЛ ПОГИБ: апоптоз необратим]";
        } else if (nv.model.apoptosis > 0.05) {
            base += String.format(Locale.US, "\n[апоптоз %.0f%%: нужен нейротрофин!]",
                    nv.model.apoptosis * 100);
        }
        return base;
    }

    /**
     * Builds the window once. showInfoWindow fills it and adds it to the stage, and hideInfoWindow
     * removes it, so being attached to the stage is what "open" means here.
     */
    private void createInfoWindow() {
        infoWindow = new Window("ИНФОРМАЦИЯ О НЕЙРОНЕ", skin);
        infoWindow.setMovable(true);
        infoWindow.setKeepWithinStage(true);

        idLabel = new Label("ID: -", skin);
        typeLabel = new Label("Тип: -", skin);
        stateLabel = new Label("Состояние: -", skin);
        signalLabel = new Label("Сигнал: -", skin);
        // Капсула: показатели и модули (wrap — текст длинный).
        capsuleLabel = new Label("", skin);
        capsuleLabel.setWrap(true);

        TextButton openButton = new TextButton("Открыть", skin);
        openButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Opens the interior only while a node is selected.
                if (selectedNeuron != null) {
                    GameContext.showInterior(selectedNeuron.model.id);
                }
            }
        });

        TextButton closeButton = new TextButton("Закрыть", skin);
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                selectedNeuron = null;
                hideInfoWindow();
            }
        });

        Table btnRow = new Table();
        btnRow.add(openButton).width(120).height(36).pad(4);
        btnRow.add(closeButton).width(120).height(36).pad(4);

        infoWindow.add(idLabel).left().padLeft(12).padTop(8).row();
        infoWindow.add(typeLabel).left().padLeft(12).row();
        infoWindow.add(stateLabel).left().padLeft(12).row();
        infoWindow.add(signalLabel).left().padLeft(12).row();
        infoWindow.add(capsuleLabel).width(320).left().padLeft(12).padTop(4).row();
        infoWindow.add(btnRow).pad(12).center();

        infoWindow.pack();
    }

    /**
     * Fills every label, then repacks so the window fits the new text. The window is added to the
     * stage only if it is not already there, and it is pinned 20 px from the top-left corner.
     */
    private void showInfoWindow(NeuronView nv) {
        idLabel.setText("ID: " + nv.model.id);
        typeLabel.setText("Тип: " + nv.model.type);
        stateLabel.setText("Состояние: " + nv.model.state);
        signalLabel.setText(String.format(Locale.US, "Сигнал: %.2f", nv.model.signalStrength));
        capsuleLabel.setText(capsuleText(nv));
        infoWindow.pack();

        if (infoWindow.getStage() == null) {
            stage.addActor(infoWindow);
        }
        infoWindow.setPosition(20, Gdx.graphics.getHeight() - infoWindow.getHeight() - 20);
    }

    /**
     * Removing the window from the stage marks it closed for isClickInsideInfoWindow and for the
     * refresh check in render.
     */
    private void hideInfoWindow() {
        infoWindow.remove();
    }

    /**
     * Restarts the 3-second timer, so a newer message immediately replaces an older one. The text
     * also goes to the application log.
     */
    private void showToast(String text) {
        toastLabel.setText(text);
        toastLabel.setVisible(true);
        toastLabel.pack();
        toastTime = 3.0f;
        Gdx.app.log("WORLD", text); // дублируем в консоль
    }

    /**
     * Alpha stays at 1 until the last 0.7 s, then fades linearly; 0.35 s left gives 0.5.
     * Recentring every frame follows both the label width and the window size.
     */
    private void updateToast(float delta) {
        if (toastTime > 0) {
            toastTime -= delta;
            float alpha = (float) Math.min(1f, Math.max(0f, toastTime / 0.7));
            toastLabel.setColor(1f, 0.85f, 0.40f, alpha);
            toastLabel.setPosition((stage.getWidth() - toastLabel.getWidth()) / 2f,
                    stage.getHeight() - 70);
            if (toastTime <= 0) {
                toastLabel.setVisible(false);
            }
        }
    }

    private void createExitUI() {
        // Red close button; clicking it opens the confirmation window rather than exiting.
        exitButton = new TextButton("X", skin, "red-button");
        exitButton.setSize(40, 40);
        exitButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                showExitWindow();
            }
        });
        stage.addActor(exitButton);
        positionExitButton();

        exitWindow = new Window("ПОДТВЕРЖДЕНИЕ ВЫХОДА", skin);
        exitWindow.setMovable(true);
        exitWindow.setKeepWithinStage(true);

        Label questionLabel = new Label("Вы действительно хотите выйти?", skin);
        TextButton yesButton = new TextButton("ДА", skin);
        yesButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Exit confirmed; keyDown's Y key does the same.
                Gdx.app.exit();
            }
        });
        TextButton noButton = new TextButton("НЕТ", skin);
        noButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hideExitWindow();
            }
        });

        exitWindow.add(questionLabel).colspan(2).padTop(8).padBottom(4).row();
        exitWindow.add(yesButton).width(100).height(36).pad(12);
        exitWindow.add(noButton).width(100).height(36).pad(12);
        exitWindow.pack();

        profileBtn = new TextButton("Профиль", skin);
        profileBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                GameContext.showProfile();
            }
        });
        stage.addActor(profileBtn);

        // Бой — переход к настройке боя.
        battleBtn = new TextButton("Бой", skin);
        battleBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                GameContext.showBattleSetup();
            }
        });
        stage.addActor(battleBtn);

        // Песочница.
        sandboxBtn = new TextButton("Песочница", skin);
        sandboxBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                GameContext.showSandbox();
            }
        });
        stage.addActor(sandboxBtn);
        // Positioned only after all three buttons exist.
        positionProfileButton();
    }

    private void positionExitButton() {
        // Placed 60 px from the top-right corner, so the 40-px button leaves a 20-px margin.
        exitButton.setPosition(MathUtils.round(Gdx.graphics.getWidth() - 60), MathUtils.round(Gdx.graphics.getHeight() - 60));
    }

    /**
     * Three 120-px buttons along the top edge at x 20, 150 and 280, leaving 10-px gaps. The null
     * checks let this run before battleBtn and sandboxBtn exist.
     */
    private void positionProfileButton() {
        profileBtn.setSize(120, 40);
        profileBtn.setPosition(20, Gdx.graphics.getHeight() - 60);
        if (battleBtn != null) {
            battleBtn.setSize(120, 40);
            battleBtn.setPosition(150, Gdx.graphics.getHeight() - 60);
        }
        if (sandboxBtn != null) {
            sandboxBtn.setSize(120, 40);
            sandboxBtn.setPosition(280, Gdx.graphics.getHeight() - 60);
        }
    }

    /**
     * Open means attached to the stage. While it is open, all pointer, wheel and key input to this
     * screen is swallowed.
     */
    private boolean isExitWindowOpen() {
        return exitWindow.getStage() != null;
    }

    private void showExitWindow() {
        if (isExitWindowOpen()) {
            return;
        }
        // Closing the info window first keeps the two windows from overlapping.
        hideInfoWindow();
        stage.addActor(exitWindow);
        centerExitWindow();
    }

    private void centerExitWindow() {
        exitWindow.setPosition(MathUtils.round((stage.getWidth() - exitWindow.getWidth()) / 2),
                MathUtils.round((stage.getHeight() - exitWindow.getHeight()) / 2));
    }

    private void hideExitWindow() {
        exitWindow.remove();
    }

    /**
     * Converts the input y, which counts down from the top, into the stage's bottom-up y before
     * comparing it with the window rectangle. The result matches stage units because the stage
     * uses a ScreenViewport. Returning true stops clicks on the window area from picking or
     * deselecting nodes behind it.
     */
    private boolean isClickInsideInfoWindow(int screenX, int screenY) {
        if (infoWindow.getStage() == null) {
            return false;
        }
        int invertedY = Gdx.graphics.getHeight() - screenY;
        float wx = infoWindow.getX(), wy = infoWindow.getY();
        return screenX >= wx && screenX <= wx + infoWindow.getWidth()
                && invertedY >= wy && invertedY <= wy + infoWindow.getHeight();
    }

    /**
     * Если в GameContext уже есть модель — берём её; иначе генерируем демо-сеть
     * и сохраняем её в GameContext.
     */
    private void adoptOrGenerateNetwork() {
        // Adopts the shared model and view lists, so node positions and state carry over.
        // Otherwise it generates 15 nodes and stores them in GameContext for other screens.
        if (GameContext.getModel() != null) {
            model = GameContext.getModel();
            neuronViews.addAll(GameContext.getNeuronViews());
            synapseViews.addAll(GameContext.getSynapseViews());
        } else {
            generateRandomNetwork(15);
            GameContext.setNetwork(model, neuronViews, synapseViews);
        }
    }

    /**
     * Places nodes evenly on a circle of radius 400 around the origin, 24° apart for 15 nodes.
     * Types cycle AI, HUMAN, EMPTY with radii 50, 40 and 30. Each node links forward to its next 2
     * or 3 neighbours, wrapping around, so node 14 of 15 links to 0, 1 and 2. Random is unseeded,
     * so weights and link counts vary between runs.
     */
    private void generateRandomNetwork(int neuronCount) {
        model = new NetworkModel();
        neuronViews.clear();
        synapseViews.clear();
        Random random = new Random();
        double centerX = 0, centerY = 0, radius = 400;
        for (int i = 0; i < neuronCount; i++) {
            String id = "neuron_" + i;
            Neuron.Type type = (i % 3 == 0) ? Neuron.Type.AI :
                    (i % 3 == 1) ? Neuron.Type.HUMAN : Neuron.Type.EMPTY;
            double angle = 2 * Math.PI * i / neuronCount;
            double x = centerX + radius * Math.cos(angle);
            double y = centerY + radius * Math.sin(angle);
            Neuron neuron = new Neuron(id, type);
            model.addNeuron(neuron);
            double nodeRadius = (type == Neuron.Type.AI) ? 50 :
                    (type == Neuron.Type.HUMAN) ? 40 : 30;
            neuronViews.add(new NeuronView(neuron, x, y, nodeRadius));
        }
        for (int i = 0; i < neuronCount; i++) {
            String fromId = "neuron_" + i;
            int connections = 2 + random.nextInt(2);
            for (int j = 0; j < connections; j++) {
                int toIndex = (i + 1 + j) % neuronCount;
                String toId = "neuron_" + toIndex;
                Synapse synapse = new Synapse(fromId, toId);
                // Weights lie in [0.3, 1.0).
                synapse.weight = 0.3 + random.nextDouble() * 0.7;
                model.addSynapse(synapse);
                NeuronView from = getViewById(fromId);
                NeuronView to = getViewById(toId);
                if (from != null && to != null) {
                    synapseViews.add(new SynapseView(synapse, from, to));
                }
            }
        }
    }

    /**
     * Linear search by id that returns null when no view matches. It is called several times per
     * frame, so its cost grows with the node count.
     */
    private NeuronView getViewById(String id) {
        for (NeuronView nv : neuronViews) {
            if (nv.model.id.equals(id)) {
                return nv;
            }
        }
        return null;
    }

    /**
     * Order per frame: simulation and state changes come first, so drawing shows this frame's
     * values. Then come the clear, the stars in screen space, and the synapses, nodes, astrocyte
     * and overlays in world space. The UI is drawn last so it sits on top.
     */
    @Override
    public void render(float delta) {
        worldTime += delta;
        updateFx(delta);
        updateAstrocyte(delta);
        // Шаг симуляции мира.
        worldSim.step(delta, model);
        // Капсулы узлов тикают каждый кадр; голод снижает сигнал;
        // сбойные узлы (OVERLOADED/OFFLINE) без нейротрофина копят апоптоз и погибают.
        for (NeuronView nv : neuronViews) {
            CapsuleState cs = GameContext.getCapsule(nv.model.id);
            NodeRig rig = GameContext.getNodeRig(nv.model.id);
            // When a node rig is present, it advances the capsule in place of the plain tick.
            if (rig != null) {
                rig.stepLive(delta, cs);
            } else {
                cs.tick(delta, nv.model.state);
            }
            // Hunger above 0.6 drains signal in proportion to the excess. Hunger 0.8 removes 0.02
            // × 0.2 = 0.004 per second, floored at 0.
            if (cs.hunger > 0.6) {
                nv.model.signalStrength = Math.max(0f,
                        nv.model.signalStrength - delta * 0.02 * (cs.hunger - 0.6));
            }
            // Neurotrophin balance: each ACTIVE node adds 0.02 per second, and with apoptosis
            // enabled each OVERLOADED or OFFLINE node removes 0.01 per second. Once the pool is at
            // or below 0.01, failing nodes gain apoptosis at 0.005 per second and reach 1 after
            // 200 s. Otherwise their apoptosis shrinks at 0.01 per second.
            if (nv.model.state == Neuron.State.ACTIVE) {
                GameContext.tickNeurotrophin(delta * 0.02); // здоровые узлы пополняют нейротрофин
            } else if (nv.model.state == Neuron.State.OFFLINE
                    || nv.model.state == Neuron.State.OVERLOADED) {
                // Сбойный узел тратит нейротрофин; когда его нет — копится апоптоз.
                if (GameContext.apoptosisEnabled()) {
                    GameContext.tickNeurotrophin(-delta * 0.01);
                    if (GameContext.neurotrophin() <= 0.01) {
                        nv.model.apoptosis += delta * 0.005;
                    } else {
                        nv.model.apoptosis = Math.max(0f, nv.model.apoptosis - delta * 0.01);
                    }
                    // The dead flag is set once; bumpDeath and the toast fire only on that
                    // transition.
                    if (nv.model.apoptosis >= 1.0f && !nv.model.dead) {
                        nv.model.dead = true;
                        nv.model.state = Neuron.State.OFFLINE;
                        GameContext.bumpDeath();
                        showToast("Узел " + nv.model.id + " погиб: апоптоз завершён без нейротрофина");
                    }
                }
            }
        }
        // Произошедшие события мира → очки и тосты.
        for (String event : worldSim.drainEvents()) {
            // Events whose text contains ПЕРЕГРУЗКА also count as an overload. Every event becomes
            // a toast, and since each toast replaces the previous one, only the last event of a
            // frame stays visible.
            if (event.contains("ПЕРЕГРУЗКА")) {
                GameContext.bumpOverload();
            }
            showToast(event);
        }

        Gdx.gl.glClearColor(0, 0, 0, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        screenCamera.update();
        renderStarField();

        worldCamera.update();
        worldBatch.setProjectionMatrix(worldCamera.combined);

        // Связи — текстурные балки заданной толщины.
        if (beamRegion != null) {
            worldBatch.begin();
            int i = 0;
            for (SynapseView sv : synapseViews) {
                if (sv.from.model.dead || sv.to.model.dead) {
                    continue;
                }
                sv.syncColor();
                float fromX = (float) sv.from.x, fromY = (float) sv.from.y;
                float toX = (float) sv.to.x, toY = (float) sv.to.y;
                double dx = toX - fromX, dy = toY - fromY;
                double len = Math.sqrt(dx * dx + dy * dy);
                // The beam is drawn from the start node and rotated about its left-middle point.
                // From (0,0) to (100,100) the length is about 141.4 and the angle 45°. The texture
                // stretches along the length at BEAM_THICKNESS height.
                float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                double sigFrom = worldSim.signalOf(sv.model.fromId);
                // пульс балки: у каждой нити своя частота и фаза, яркость растёт с сигналом.
                double freq = 2.2 + (i % 7) * 0.35;
                // i counts only drawn synapses, so frequencies cycle through seven values from 2.2
                // to 4.3 rad/s and the pulse stays within 0.4..1.0. Brightness grows from 0.18 at
                // zero source signal to 0.5 at full signal.
                double pulse = 0.7 + 0.3 * Math.sin(worldTime * freq + i * 1.7);
                double flowBright = 0.18 + 0.32 * sigFrom;
                worldBatch.setColor(sv.color.r, sv.color.g, sv.color.b,
                        (float) (sv.color.a * pulse * flowBright));
                worldBatch.draw(beamRegion, fromX, fromY - BEAM_THICKNESS / 2f,
                        0f, BEAM_THICKNESS / 2f, (float) len, BEAM_THICKNESS,
                        1f, 1f, angle);
                // три пакета бегут вдоль нити, скорость растёт с сигналом.
                sv.flowPhase += delta * 0.25f * (0.4 + 1.6 * sigFrom);
                // flowPhase advances 0.1 cycles per second at zero signal and 0.5 at full signal.
                // The three packets sit a third of the beam apart and wrap from the end back to
                // the start.
                float ps = DATA_PACKET_SIZE;
                for (int k = 0; k < 3; k++) {
                    double t = (sv.flowPhase + k / 3.0) % 1f;
                    float px = (float) (fromX + dx * t);
                    float py = (float) (fromY + dy * t);
                    double pflick = 0.6 + 0.4 * Math.sin(worldTime * 13f + i * 2.1 + k * 1.7);
                    worldBatch.setColor(sv.color.r, sv.color.g, sv.color.b,
                            (float) ((0.25f + 0.45 * sigFrom) * pflick));
                    worldBatch.draw(dataGlowRegion, px - ps / 2f, py - ps / 2f, ps, ps);
                }
                i++;
            }
            worldBatch.end();
        } else {
            // fallback: тонкая линия.
            shapeRenderer.setProjectionMatrix(worldCamera.combined);
            // Thin lines used while the beam texture does not exist, with the same skipping of
            // dead endpoints.
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            for (SynapseView sv : synapseViews) {
                if (sv.from.model.dead || sv.to.model.dead) {
                    continue;
                }
                sv.syncColor();
                shapeRenderer.setColor(sv.color);
                shapeRenderer.line((float) sv.from.x, (float) sv.from.y, (float) sv.to.x, (float) sv.to.y);
            }
            shapeRenderer.end();
        }

        renderEnergyBalls();
        renderAstrocyte();

        // F8 toggles magenta crosses at node centres and yellow crosses at both ends of every
        // synapse.
        if (debugNodes) {
            shapeRenderer.setProjectionMatrix(worldCamera.combined);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            for (NeuronView nv : neuronViews) {
                float x = (float) nv.x, y = (float) nv.y;
                shapeRenderer.setColor(Color.MAGENTA);
                shapeRenderer.line(x - 14, y, x + 14, y);
                shapeRenderer.line(x, y - 14, x, y + 14);
            }
            for (SynapseView sv : synapseViews) {
                shapeRenderer.setColor(Color.YELLOW);
                float fx = (float) sv.from.x, fy = (float) sv.from.y;
                float tx = (float) sv.to.x, ty = (float) sv.to.y;
                shapeRenderer.line(fx - 7, fy, fx + 7, fy);
                shapeRenderer.line(fx, fy - 7, fx, fy + 7);
                shapeRenderer.line(tx - 7, ty, tx + 7, ty);
                shapeRenderer.line(tx, ty - 7, tx, ty + 7);
            }
            shapeRenderer.end();
        }

        // Draws a white ring 5 units outside the selected node.
        if (selectedNeuron != null) {
            shapeRenderer.setProjectionMatrix(worldCamera.combined);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            shapeRenderer.setColor(Color.WHITE);
            shapeRenderer.circle((float) selectedNeuron.x, (float) selectedNeuron.y, (float) (selectedNeuron.radius + 5));
            shapeRenderer.end();
        }

        // Refreshes the changing labels four times per second rather than every frame. Id and type
        // do not change while a node is selected, so they are left alone.
        infoRefreshTimer -= delta;
        if (infoRefreshTimer <= 0) {
            infoRefreshTimer = 0.25f;
            if (selectedNeuron != null && infoWindow.getStage() != null) {
                signalLabel.setText(String.format(Locale.US, "Сигнал: %.2f", selectedNeuron.model.signalStrength));
                stateLabel.setText("Состояние: " + selectedNeuron.model.state);
                capsuleLabel.setText(capsuleText(selectedNeuron));
                infoWindow.pack();
            }
        }
        updateToast(delta);
        stage.act(delta);
        stage.draw();
    }

    /**
     * Each unit of amountY changes zoomLevel by 0.15, with positive values lowering it, so one
     * step from 1.0 gives 0.85 (closer). The result is clamped to 0.2..5.
     */
    @Override
    public boolean scrolled(float amountX, float amountY) {
        if (isExitWindowOpen()) {
            return true;
        }
        double zoomDelta = amountY * 0.15;
        zoomLevel -= zoomDelta;
        zoomLevel = Math.max(minZoom, Math.min(maxZoom, zoomLevel));
        worldCamera.zoom = (float) zoomLevel;
        return true;
    }

    /**
     * A left click picks in world space. The astrocyte is checked first, within 70 units of its
     * centre; then the first node in list order whose radius contains the point. Clicking empty
     * space hides the info window and returns false. The right button starts panning.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (isExitWindowOpen()) {
            return true;
        }
        if (isClickInsideInfoWindow(screenX, screenY)) {
            return true;
        }
        if (button == Input.Buttons.RIGHT) {
            lastMouseX = screenX;
            lastMouseY = screenY;
            isPanning = true;
            return true;
        } else if (button == Input.Buttons.LEFT) {
            Vector3 clickPos = new Vector3(screenX, screenY, 0);
            worldCamera.unproject(clickPos);
            // Тап по астроциту открывает его внутренний мир; приоритетнее нейронов.
            if (astrocyte != null) {
                double adx = astrocyte.x - clickPos.x, ady = astrocyte.y - clickPos.y;
                if (Math.sqrt(adx * adx + ady * ady) <= 70f) {
                    GameContext.showAstrocyteInterior();
                    return true;
                }
            }
            NeuronView clicked = null;
            for (NeuronView nv : neuronViews) {
                double dist = Math.sqrt(Math.pow(nv.x - clickPos.x, 2) + Math.pow(nv.y - clickPos.y, 2));
                if (dist <= nv.radius) {
                    clicked = nv;
                    break;
                }
            }
            selectedNeuron = clicked;
            if (clicked != null) {
                showInfoWindow(clicked);
                // Двойной тап по тому же узлу = войти внутрь узла.
                double now = TimeUtils.nanoTime() / 1_000_000_000d;
                // nanoTime is converted to seconds. A second click on the same node within 0.35 s
                // opens its interior.
                if (clicked.model.id.equals(lastClickId) && now - lastClickTime < 0.35) {
                    GameContext.showInterior(clicked.model.id);
                    return true;
                }
                lastClickId = clicked.model.id;
                lastClickTime = now;
            } else {
                hideInfoWindow();
                lastClickId = null;
            }
            return clicked != null;
        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (isExitWindowOpen()) {
            return true;
        }
        // The drag delta in pixels moves the camera by 1.5× regardless of zoom. x is subtracted so
        // content follows the pointer; y is added because screen y grows downward. Dragging 10 px
        // right moves the camera 15 units left.
        if (isPanning) {
            double deltaX = screenX - lastMouseX;
            double deltaY = screenY - lastMouseY;
            worldCamera.position.x -= (float) (deltaX * panSpeed);
            worldCamera.position.y += (float) (deltaY * panSpeed);
            lastMouseX = screenX;
            lastMouseY = screenY;
            return true;
        }
        return false;
    }

    /**
     * Releasing the right button ends panning; other buttons fall through unhandled.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (isExitWindowOpen()) {
            return true;
        }
        if (button == Input.Buttons.RIGHT) {
            isPanning = false;
            return true;
        }
        return false;
    }

    /**
     * Ends any pan when the system cancels the touch, and returns false either way.
     */
    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        if (isPanning) {
            isPanning = false;
        }
        return false;
    }

    /**
     * While the exit window is open, every key is consumed: Y quits, and N or Escape closes the
     * window. Otherwise Escape opens it, and the checks below run in order, so the global keys
     * take precedence over the state keys.
     */
    @Override
    public boolean keyDown(int keycode) {
        if (isExitWindowOpen()) {
            if (keycode == Input.Keys.Y) {
                Gdx.app.exit();
                return true;
            }
            if (keycode == Input.Keys.N || keycode == Input.Keys.ESCAPE) {
                hideExitWindow();
                return true;
            }
            return true;
        }

        // F8 — отладочная разметка узлов.
        if (keycode == Input.Keys.F8) {
            debugNodes = !debugNodes;
            return true;
        }

        if (keycode == Input.Keys.T) {
            GameContext.showTaskArchive();
            return true;
        }
        if (keycode == Input.Keys.G) {
            GameContext.showSandbox();
            return true;
        }
        if (keycode == Input.Keys.B) {
            GameContext.showBattleSetup();
            return true;
        }
        if (keycode == Input.Keys.A) {
            // То же, что тап по астроциту.
            GameContext.showAstrocyteInterior();
            return true;
        }
        if (keycode == Input.Keys.P) {
            GameContext.showProfile();
            return true;
        }
        if (keycode == Input.Keys.ESCAPE) {
            showExitWindow();
            return true;
        }
        if (keycode == Input.Keys.R) {
            worldCamera.position.set(0, 0, 0);
            zoomLevel = 1.0f;
            worldCamera.zoom = 1.0f;
            return true;
        }
        // Keys 1–4 set the selected node's state directly, bypassing repair costs. The label and a
        // toast reflect the change at once.
        if (selectedNeuron != null) {
            Neuron.State st = null;
            if (keycode == Input.Keys.NUM_1) {
                st = Neuron.State.ACTIVE;
            }
            if (keycode == Input.Keys.NUM_2) {
                st = Neuron.State.HACKED;
            }
            if (keycode == Input.Keys.NUM_3) {
                st = Neuron.State.OVERLOADED;
            }
            if (keycode == Input.Keys.NUM_4) {
                st = Neuron.State.OFFLINE;
            }
            if (st != null) {
                selectedNeuron.model.state = st;
                stateLabel.setText("Состояние: " + st);
                showToast("Узел " + selectedNeuron.model.id + ": состояние " + st);
                return true;
            }
        }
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
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    /**
     * Keeps the world camera's position after the first call and only updates its viewport size.
     * The stage camera is placed on rounded half-size coordinates so UI pixels line up with the
     * screen. Buttons are then repositioned, and an open exit window is recentred.
     */
    @Override
    public void resize(int width, int height) {
        worldCamera.viewportWidth = width;
        worldCamera.viewportHeight = height;
        screenCamera.setToOrtho(false, width, height);
        screenCamera.update();
        if (!cameraInitialized) {
            worldCamera.position.set(0, 0, 0);
            cameraInitialized = true;
        }
        worldCamera.update();

        stage.getViewport().update(width, height, true);
        stage.getCamera().position.set(MathUtils.round(width / 2f), MathUtils.round(height / 2f), 0);
        stage.getCamera().update();

        positionExitButton();
        positionProfileButton();
        if (isExitWindowOpen()) {
            centerExitWindow();
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    /**
     * Only detaches input; all resources stay allocated until dispose.
     */
    @Override
    public void hide() {
        Gdx.input.setInputProcessor(null);
    }

    @Override
    public void dispose() {
        // Releases the renderers, textures, stage and skin built in show. The null checks cover
        // textures that were never created.
        shapeRenderer.dispose();
        worldBatch.dispose();
        if (starGlowTex != null) {
            starGlowTex.dispose();
        }
        if (glowTex != null) {
            glowTex.dispose();
        }
        if (dataGlowTex != null) {
            dataGlowTex.dispose();
        }
        if (beamTex != null) {
            beamTex.dispose();
        }
        stage.dispose();
        skin.dispose();
    }
}
