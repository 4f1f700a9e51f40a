/*
 * Runs the astrocyte's control terminal. It has a program editor, a console, a manual panel and a
 * button bar, and two drawn views: a projection of the program's graph and a first-person bridge.
 * The program text goes through Lexer and Parser into an Ast.Program. F5 loads that program into
 * the ship's control network and rebuilds the graph view. F6 instead runs the Interpreter and
 * turns named links into one-shot orders in the astrocyte's queue. The bridge reads ship and
 * neuron state from GameContext every frame and draws it. Minimap clicks and the Feed/Repair
 * buttons change the ship's target and manual-flight fields. layoutPanels sets the card bounds
 * (gX..gH) that drawing and click tests share, and drawBridge stores the minimap box that
 * touchDown tests against.
 */
package com.gmail.andyjagello.biotensor.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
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
import com.gmail.andyjagello.biotensor.heraclitus.Ast;
import com.gmail.andyjagello.biotensor.heraclitus.HeraclitException;
import com.gmail.andyjagello.biotensor.heraclitus.Interpreter;
import com.gmail.andyjagello.biotensor.heraclitus.Lexer;
import com.gmail.andyjagello.biotensor.heraclitus.Parser;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;
import com.gmail.andyjagello.biotensor.heraclitus.Token;
import com.gmail.andyjagello.biotensor.model.Astrocyte;
import com.gmail.andyjagello.biotensor.model.CapsuleState;
import com.gmail.andyjagello.biotensor.model.Neuron;
import com.gmail.andyjagello.biotensor.ui.CodeEditor;
import com.gmail.andyjagello.biotensor.ui.FilePicker;
import com.gmail.andyjagello.biotensor.ui.GraphView;
import com.gmail.andyjagello.biotensor.ui.UiUtil;
import com.gmail.andyjagello.biotensor.view.NeuronView;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Интерьер астроцита: редактор схемы, консоль, проекция графа и капитанский мостик.
 */
public class AstrocyteInteriorScreen implements Screen, InputProcessor {

    /**
     * Colours for neuron states. bridgeColor checks these states before it looks at the type
     * palette, so a hacked, overloaded or offline node always shows its state colour, whatever its
     * type.
     */
    private static final Color ST_ACTIVE = new Color(0.3f, 0.8f, 1.0f, 1f);
    private static final Color ST_OVER = new Color(1.0f, 0.6f, 0.2f, 1f);
    private static final Color ST_HACK = new Color(1.0f, 0.25f, 0.3f, 1f);
    private static final Color ST_OFF = new Color(0.35f, 0.4f, 0.45f, 1f);
    /**
     * The stage holds the editor, console, manual, buttons and any open file picker. It is created
     * in show, so every widget method here assumes show has already run.
     */
    private Stage stage;
    private Skin skin;
    private CodeEditor editor;
    private Label consoleLabel;
    private ScrollPane consoleScroll;
    private Label manualLabel;
    private ScrollPane manualScroll;
    private Label statusLabel;
    private Table btnTable;
    private FilePicker picker;
    /**
     * Holds the whole console history. Each logToConsole call appends a line and pushes the full
     * text into consoleLabel again; the history only shrinks when the Clear button empties both.
     */
    private final StringBuilder consoleText = new StringBuilder();
    /**
     * Counts down to the next refreshStatus call. It starts at 0, so the first rendered frame
     * fills the status line at once.
     */
    private double statusTimer = 0;

    // ── Карточка графа схемы; клик по карточке разворачивает её ──
    private final GraphView graphView = new GraphView();
    /**
     * graphSr, graphBatch and graphCam are shared by the graph card and the bridge. They are
     * created in show and released in dispose.
     */
    private ShapeRenderer graphSr;
    /**
     * Owns the radial soft-dot texture. graphGlow wraps it and is the only sprite used for stars,
     * spheres, manipulators, beams and lamps, each tinted through the batch colour.
     */
    private Texture graphGlowTex;
    private TextureRegion graphGlow;
    private SpriteBatch graphBatch;
    private OrthographicCamera graphCam;
    /**
     * Seconds accumulated in render. Every pulse, wobble and particle phase on the graph card and
     * bridge is driven from this value.
     */
    private double graphTime = 0;

    // ── Режим проекции: 0 = код, 1 = граф, 2 = мостик ──
    private int viewMode = 0;
    /**
     * Only has an effect in graph mode; toggleView clears it every time the view changes.
     */
    private boolean graphExpanded = false;
    private TextButton viewBtn;

    // ── Местный HUD кнопок/шкал ─────────────────────────
    private TextButton feedBtn, repairBtn;
    /**
     * Filled by layoutPanels. This is the rectangle from the console's bottom edge up to the top
     * of the body, so the graph card and bridge cover both the editor and console slots.
     */
    private float gX, gY, gW, gH;        // область карточки графа и мостика

    // ── Фоновые звёзды капитанского мостика ─────────────
    private final float[] starX = new float[90], starY = new float[90], starZ = new float[90];
    /**
     * The star arrays are seeded on the first bridge frame and then reused, so the starfield keeps
     * evolving across view switches.
     */
    private boolean starsInit = false;

    // ── Эффекты манипуляторов при лечении/подкорме ──────
    private double feedBeamT = 0, repairBeamT = 0;

    /**
     * prevDist is -1 when there was no target on the previous frame, so closureSpeed is only
     * computed from two real consecutive distances. closureSpeed keeps its last value while there
     * is no target.
     */
    private double prevDist = -1, closureSpeed = 0;

    // ── Мини-карта в углу ───────────────────────────────
    private float mmX, mmY, mmW, mmH;

    // ── Сообщения мостика ───────────────────────────────
    private final GlyphLayout bridgeLayout = new GlyphLayout();
    /**
     * The message shows while msgT is above zero. drawBridge decrements msgT; once it reaches zero
     * the text is still drawn, but with alpha 0.
     */
    private String bridgeMsg = "";
    private double msgT = 0;
    /**
     * The distance at the moment a course was laid, used as the denominator of the approach
     * progress bar. Every setter floors it at 60, and the bar itself uses at least 120.
     */
    private double dist0 = 1;

    // ── Палитра (используемые в этом файле) ─────────────────────────────────
    private static final Color ST_HUMAN = new Color(0.25f, 1.0f, 0.55f, 1f);
    /**
     * Palette for healthy nodes on the bridge, picked by neuron type. TENT tints the five
     * manipulator arms.
     */
    private static final Color ST_AI     = new Color(0.3f, 0.75f, 1.0f, 1f);
    private static final Color ST_CORE   = new Color(0.8f, 0.5f, 1.0f, 1f);
    private static final Color ST_EMPTY  = new Color(0.45f, 0.7f, 0.8f, 1f);
    private static final Color TENT      = new Color(0.75f, 0.5f, 0.95f, 1f);

    /**
     * Measures the string with the shared bridgeLayout and shifts left by half its width. For
     * example, a 40 px wide caption at cx 400 starts at x 380.
     */
    private void drawCentered(BitmapFont f, SpriteBatch b, String s, float cx, float y) {
        bridgeLayout.setText(f, s);
        f.draw(b, s, cx - bridgeLayout.width / 2f, y);
    }

    // ── lifecycle ───────────────────────────────────────────────────────────
    @Override public void show() {
        // ScreenViewport keeps stage units equal to window pixels. That is why layoutPanels bounds
        // (stage space) and drawBridge/touchDown (Gdx.graphics pixels) can share gX..gH and the
        // minimap box.
        stage = new Stage(new ScreenViewport());
        // createSkin must come before buildLayout, because every widget looks up its style and
        // fonts in the skin by name.
        createSkin();
        buildLayout();
        graphSr = new ShapeRenderer();
        graphBatch = new SpriteBatch();
        graphCam = new OrthographicCamera();
        createGraphGlow();
        // The stage is added first, so widgets (buttons, editor, picker field) see each event
        // before this screen's own handlers. This screen only gets what the stage leaves
        // unhandled.
        InputMultiplexer mux = new InputMultiplexer();
        mux.addProcessor(stage);
        mux.addProcessor(this);
        Gdx.input.setInputProcessor(mux);
        // The editor gets keyboard focus at entry. closePicker hands focus back to it in the same
        // way.
        stage.setKeyboardFocus(editor);
        // Logging must wait until buildLayout has created consoleLabel and consoleScroll.
        logToConsole("Терминал управления астроцитом активен.");
        logToConsole("F5 - схема в борт, F6 - legacy-приказы, F2 - вид код/граф/мостик.");
        logToConsole("F3/F4 или кнопки Сохранить/Открыть - файлы .hrc.");
    }

    /** Шрифт с кириллицей; при отсутствии файла — стандартный ASCII-шрифт. */
    private BitmapFont createFont(String path, int size) {
        // If the font file is missing, or generation throws, control falls through to a default
        // BitmapFont. That font only covers ASCII, so Cyrillic text will not render in that case.
        try {
            if (Gdx.files.internal(path).exists()) {
                FreeTypeFontGenerator gen = new FreeTypeFontGenerator(Gdx.files.internal(path));
                FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
                // Only the characters from GameText.charset are baked into the glyph pages; any
                // other character has no glyph in this font.
                p.size = size; p.characters = GameText.charset();
                // The generator is disposed right after generating, because the returned font
                // carries its own glyph texture.
                BitmapFont f = gen.generateFont(p); gen.dispose(); return f;
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "Не удалось сгенерировать шрифт " + path + ": " + e.getMessage());
        } return new BitmapFont();
    }

    /**
     * Builds a 1×1 solid-colour texture that stretches to any widget size. The pixmap is released
     * as soon as its pixels have been uploaded to the texture.
     */
    private TextureRegionDrawable solidDrawable(Color c) {
        Pixmap px = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        px.setColor(c); px.fill();
        Texture t = new Texture(px);
        // Named by its GL handle, unique while it lives, so skin.dispose() frees it too.
        skin.add("solid-" + t.getTextureObjectHandle(), t);
        px.dispose();
        return new TextureRegionDrawable(new TextureRegion(t));
    }

    /**
     * Fills a 64×64 pixmap whose alpha is 255·(1−d)^1.15, where d is the distance of the pixel
     * centre from the middle, scaled so the inscribed circle's edge is 1. At d=0.5 alpha is about
     * 114; at the corners (d≥1) it is 0.
     */
    private void createGraphGlow() {
        int size = 64; Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        double c = size / 2.0;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            double dx = (x + 0.5 - c) / c, dy = (y + 0.5 - c) / c, d = Math.sqrt(dx * dx + dy * dy);
            int alpha = 0; if (d < 1) alpha = (int) (255 * Math.pow(1 - d, 1.15));
            // In RGBA8888 the low byte is alpha, so every pixel is white with only the alpha
            // varying. The batch colour then supplies each sprite's tint.
            p.drawPixel(x, y, 0xffffff00 | alpha);
        }
        graphGlowTex = new Texture(p); p.dispose(); graphGlow = new TextureRegion(graphGlowTex);
    }

    private void createSkin() {
        skin = new Skin();
        BitmapFont uiFont = createFont("fonts/OpenSans.ttf", 16);
        // The editor uses a monospaced font when the file exists and otherwise OpenSans.
        // createFont can still fall back further to the default bitmap font.
        BitmapFont monoFont = Gdx.files.internal("fonts/UbuntuMono[wght].ttf").exists()
                ? createFont("fonts/UbuntuMono[wght].ttf", 16) : createFont("fonts/OpenSans.ttf", 16);

        TextureRegionDrawable btnUp = solidDrawable(new Color(0.2f, 0.35f, 0.5f, 1f));
        TextureRegionDrawable btnOver = solidDrawable(new Color(0.28f, 0.45f, 0.62f, 1f));
        TextureRegionDrawable btnDown = solidDrawable(new Color(0.15f, 0.26f, 0.38f, 1f));
        TextureRegionDrawable btnLegUp = solidDrawable(new Color(0.35f, 0.3f, 0.25f, 1f));
        TextureRegionDrawable btnLegOver = solidDrawable(new Color(0.45f, 0.4f, 0.32f, 1f));
        TextureRegionDrawable btnLegDown = solidDrawable(new Color(0.25f, 0.22f, 0.18f, 1f));
        TextureRegionDrawable fieldBg = solidDrawable(new Color(0.05f, 0.07f, 0.12f, 1f));
        TextureRegionDrawable cursorDr = solidDrawable(new Color(0.9f, 0.9f, 1f, 1f));
        TextureRegionDrawable selectDr = solidDrawable(new Color(0.2f, 0.4f, 0.7f, 0.5f));

        // The style names registered below ("default", "dim", "error", "console", "legacy",
        // "field") are the ones buildLayout and the picker request. Renaming one here breaks
        // lookups there.
        skin.add("default-font", uiFont); skin.add("mono-font", monoFont);

        Label.LabelStyle ls = new Label.LabelStyle(uiFont, Color.WHITE); skin.add("default", ls);
        Label.LabelStyle lsDim = new Label.LabelStyle(uiFont, new Color(0.7f, 0.78f, 0.86f, 1)); skin.add("dim", lsDim);
        Label.LabelStyle lsErr = new Label.LabelStyle(uiFont, new Color(1f, 0.45f, 0.45f, 1)); skin.add("error", lsErr);
        // The console style is the only one that uses the mono font, so console text lines up in
        // columns the way the editor's text does.
        Label.LabelStyle lsMono = new Label.LabelStyle(monoFont, new Color(0.75f, 1f, 0.85f, 1)); skin.add("console", lsMono);

        TextButton.TextButtonStyle tbs = new TextButton.TextButtonStyle();
        tbs.up = btnUp; tbs.over = btnOver; tbs.down = btnDown; tbs.font = uiFont; tbs.fontColor = Color.WHITE; skin.add("default", tbs);

        // A brownish button style, used only for the legacy-orders button so that it stands apart
        // from the scheme button.
        TextButton.TextButtonStyle tbsLeg = new TextButton.TextButtonStyle();
        tbsLeg.up = btnLegUp; tbsLeg.over = btnLegOver; tbsLeg.down = btnLegDown; tbsLeg.font = uiFont; tbsLeg.fontColor = new Color(0.9f, 0.85f, 0.7f, 1); skin.add("legacy", tbsLeg);

        TextField.TextFieldStyle tfs = new TextField.TextFieldStyle();
        tfs.font = uiFont; tfs.fontColor = Color.WHITE; tfs.cursor = cursorDr; tfs.selection = selectDr; tfs.background = fieldBg;
        skin.add("field", tfs);

        // Only a vertical scrollbar is styled. buildLayout turns off horizontal scrolling on both
        // panes, and the labels wrap instead.
        ScrollPane.ScrollPaneStyle sps = new ScrollPane.ScrollPaneStyle();
        sps.vScroll = solidDrawable(new Color(0.06f, 0.08f, 0.12f, 0.8f));
        sps.vScrollKnob = solidDrawable(new Color(0.35f, 0.48f, 0.65f, 0.9f));
        skin.add("default", sps);
    }

    private void buildLayout() {
        statusLabel = new Label("", skin, "dim");
        // The start width of 316 is only a first guess. fitLabelToPane sets the real wrap width
        // from the pane each frame.
        manualLabel = new Label(manualText(), skin); manualLabel.setWrap(true); manualLabel.setWidth(316f);
        manualScroll = new ScrollPane(manualLabel, skin); manualScroll.setFadeScrollBars(false); manualScroll.setScrollingDisabled(true, false);
        editor = new CodeEditor(skin.getFont("mono-font"));
        // A null or blank saved program loads the template instead. Because hide saves the buffer,
        // an editor cleared with Ctrl+N comes back as the template on the next visit.
        String saved = GameContext.getAstrocyteCode();
        editor.setText(saved != null && !saved.trim().isEmpty() ? saved : templateCode());

        consoleLabel = new Label("", skin, "console");
        consoleLabel.setWrap(true); consoleLabel.setWidth(400f);
        consoleScroll = new ScrollPane(consoleLabel, skin); consoleScroll.setFadeScrollBars(false); consoleScroll.setScrollingDisabled(true, false);

        TextButton applyBtn = new TextButton("Выполнить", skin);
        applyBtn.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { applyScheme(); } });
        TextButton legacyBtn = new TextButton("Приказы (F6)", skin, "legacy");
        legacyBtn.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { applyLegacy(); } });
        viewBtn = new TextButton("Вид: код", skin);
        viewBtn.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { toggleView(); } });
        TextButton saveBtn = new TextButton("Сохранить", skin);
        saveBtn.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { openPicker(true); } });
        TextButton openBtn = new TextButton("Открыть", skin);
        openBtn.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { openPicker(false); } });
        TextButton clearBtn = new TextButton("Очистить", skin);
        // Clearing must reset both the builder and the label. Otherwise the next logToConsole
        // would bring back the old history from consoleText.
        clearBtn.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { consoleText.setLength(0); consoleLabel.setText(""); } });
        TextButton backBtn = new TextButton("К сети", skin);
        backBtn.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { GameContext.showNetwork(); } });
        feedBtn = new TextButton("Кормить", skin);
        feedBtn.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { manualFeed(); } });
        repairBtn = new TextButton("Ремонт (5 NT)", skin);
        repairBtn.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { manualRepair(); } });

        // The fixed widths add up to 655 px, plus 24 px of padding, left-aligned in the editor
        // column.
        btnTable = new Table(); btnTable.left();
        btnTable.add(applyBtn).width(95).height(36).padRight(4);
        btnTable.add(legacyBtn).width(115).height(36).padRight(4);
        btnTable.add(viewBtn).width(100).height(36).padRight(4);
        btnTable.add(saveBtn).width(95).height(36).padRight(4);
        btnTable.add(openBtn).width(85).height(36).padRight(4);
        btnTable.add(clearBtn).width(85).height(36).padRight(4);
        btnTable.add(backBtn).width(80).height(36);

        // Actors draw in the order they were added, so the picker, added later in openPicker,
        // always appears above these panels.
        stage.addActor(manualScroll); stage.addActor(editor); stage.addActor(consoleScroll);
        stage.addActor(btnTable); stage.addActor(statusLabel);
        stage.addActor(feedBtn); stage.addActor(repairBtn);
        layoutPanels();
    }

    /**
     * Also runs from resize. If the stage has no size yet it returns early and leaves the previous
     * bounds in place.
     */
    private void layoutPanels() {
        float W = stage.getWidth(), H = stage.getHeight();
        if (W <= 0 || H <= 0) return;
        // With these constants bodyBottom = 12+40+12+150+12 = 226. For H=720, bodyTop is 660 and
        // the editor and manual get 434 px of height.
        float pad = 12, topBarH = 48, consoleH = 150, btnH = 40;
        // The manual column is 30% of the width, capped at 340. For example W=1280 gives 340 and
        // W=1000 gives 300.
        float leftW = Math.min(340, W * 0.3f);
        statusLabel.setPosition(pad, H - topBarH + 16);

        float bodyTop = H - topBarH - pad, bodyBottom = pad + btnH + pad + consoleH + pad;
        float bodyH = Math.max(0, bodyTop - bodyBottom);
        manualScroll.setBounds(pad, bodyBottom, leftW, bodyH);
        // For W=1280 the editor column starts at x=364 and is 904 px wide. The console, button
        // bar, bridge buttons and graph card all reuse that column.
        float edX = pad + leftW + pad, edW = Math.max(0, W - edX - pad);
        editor.setBounds(edX, bodyBottom, edW, bodyH);

        float conY = pad + btnH + pad;
        consoleScroll.setBounds(edX, conY, edW, consoleH);
        btnTable.setBounds(edX, pad, edW, btnH);

        // Кнопки мостика
        feedBtn.setSize(140, 34); feedBtn.setPosition(edX + 10, conY + 10);
        // The bridge buttons sit 10 px above the console's bottom edge, in the bridge's dashboard
        // strip. Feed is 140 px wide at edX+10, and repair starts 10 px after it.
        repairBtn.setSize(150, 34); repairBtn.setPosition(edX + 160, conY + 10);

        // Поля для рендера графа
        gX = edX; gY = conY;
        // The card spans from the console's bottom to bodyTop. With H=720 that gives gY=64 and
        // gH=596, which covers both the editor and console slots that render hides in those modes.
        gW = edW;
        gH = bodyTop - conY;
    }

    private void toggleView() {
        // Cycles 0 → 1 → 2 → 0 and always folds the graph card back to its normal size.
        viewMode = (viewMode + 1) % 3;
        graphExpanded = false;
        viewBtn.setText(viewMode == 0 ? "Вид: код" : viewMode == 1 ? "Вид: граф" : "Вид: мостик");
        // Entering the bridge tries to lock onto a nearby node, so the windscreen is not empty.
        if (viewMode == 2) acquireNearestTarget();
    }

    /** При выходе на мостик без цели захватывает ближайший узел в радиусе 300. */
    private void acquireNearestTarget() {
        // Does nothing if there is no ship or it already has a target, so a chosen target is never
        // replaced by switching views.
        Astrocyte a = GameContext.getAstrocyte(); if (a == null || a.targetNeuron != null) return;
        NeuronView best = null; double bd = 1e18;
        // Linear scan for the node at the smallest world-space Euclidean distance from the ship.
        for (NeuronView nv : GameContext.getNeuronViews()) { double d = Math.hypot(nv.x - a.x, nv.y - a.y); if (d < bd) { bd = d; best = nv; } }
        // If the nearest node is farther than 300, or there are no nodes, the ship stays
        // untargeted.
        if (best == null || bd > 300) return;
        a.targetNeuron = best.model.id; a.targetIsAuto = false;
        // Skips the accelerate and warp phases. Within 90 the ship is treated as already at the
        // target (phase 3), otherwise it is approaching (phase 2). pendingAction 0 means nothing
        // fires on arrival.
        a.manualControl = true; a.manualPhase = bd <= 90 ? 3 : 2; a.manualPhaseT = 0; a.pendingAction = 0;
        // Floored at 60, so that a very short distance does not make the progress bar jump.
        dist0 = Math.max(60, bd);
        bridgeMsg = "Цель захвачена по близости: " + best.model.id; msgT = 3.0;
        logToConsole("Мостик: автозахват цели по близости " + best.model.id + " (дист " + String.format(Locale.US, "%.0f", bd) + ").");
    }

    /** Встроенное руководство по терминалу и мостику. */
    private String manualText() { return "КОРАБЛЬ astro_0 · БОРТОВАЯ СЕТЬ\n\nВИДЫ (F2): код / граф схемы / мостик.\n"
        + "МОСТИК: мини-карта сети; клик по узлу -\nручная цель; кнопки Кормить/Ремонт\nработают ближе 80. Ремонт стоит 5 NT.\n\n"
        + "СХЕМА (F5): непрерывное управление.\nПРИКАЗЫ (F6): разовые приказы в очередь:\n~feed(astro_0, n, 0.6). ~repair(astro_0, n).\n~patrol(astro_0, n). - исполняются по мере\nподлёта, без бортовой сети.\n\nМАКРОСЫ СХЕМЫ:\n  ~assign(astro_0, neuron_3). - цель;\n  ~feed(astro_0, neuron_3). - цель + автокорм;\n  ~repair(astro_0, neuron_3). - цель + авторемонт\n  (авторемонт тратит 5 NT из запаса).\n\nСЕНСОРЫ: sense_target_left/right/up/down,\nsense_target_near/hungry/broken,\nsense_energy_low, sense_idle.\nОРГАНЫ: engine_left/right/up/down (схема тела:\nengine_left толкает ВПРАВО, engine_down ВВЕРХ),\nfeed, repair. Порог органа: сигнал > 0.45.\nКОНСТАНТА: source = 1.\n\nЭКОНОМИКА: кредиты - универсальная валюта\n(награды за задачи); нейротрофин (NT) - ресурс\nнейронов: ремонт стоит 5 NT, живые узлы\nсинтезируют NT, больные его расходуют.\nПри нуле NT оффлайн-узел копит апоптоз.\n\nФАЙЛЫ: F3/F4 или Сохранить/Открыть (.hrc)."; }

    /**
     * Loaded when there is no saved program and by F7. It pairs a feed macro with four
     * sensor-to-engine links that follow the crossed body layout the manual describes.
     */
    private String templateCode() {
        return "// Минимальный рабочий пастух: макрос feed\n"
                + "// Летит к neuron_1 и кормит его по прибытии.\n"
                + "~feed(astro_0, neuron_1).\n\n"
                + "// Навигация: схема тела engine_left -> вправо, engine_down -> вверх\n"
                + "~(sense_target_right, engine_left,  0.9).\n"
                + "~(sense_target_left,  engine_right, 0.9).\n"
                + "~(sense_target_up,    engine_down,  0.9).\n"
                + "~(sense_target_down,  engine_up,    0.9).\n";
    }

    // ── файлы ───────────────────────────────────────────────────────────────
    private void openPicker(boolean saveMode) {
        // Only one picker can exist at a time; a second Save/Open request while one is open is
        // ignored.
        if (picker != null) return;
        picker = new FilePicker(skin, saveMode,
            new FilePicker.Callback() {
                @Override public void onFile(FileHandle file, String name, boolean save) {
                    try {
                        // Save overwrites the file (append=false) in UTF-8. A load also stores the
                        // new text in GameContext at once, without waiting for hide.
                        if (save) { file.writeString(editor.getText(), false, "UTF-8");
                            logToConsole("Сохранено: " + file.path()); }
                        else {
                            editor.setText(file.readString("UTF-8"));
                            GameContext.setAstrocyteCode(editor.getText());
                            logToConsole("Загружено: " + file.path());
                        }
                    } catch (Exception e) { logToConsole("[ошибка файла] " + e.getMessage()); }
                    closePicker();
                }
                @Override public void onCancel() { closePicker(); }
            });
        stage.addActor(picker);
        // In save mode the file-name field takes keyboard focus, so typing goes into the name and
        // not into the editor.
        if (saveMode && picker.getNameField() != null) stage.setKeyboardFocus(picker.getNameField());
    }

    /**
     * Focus goes back to the editor. keyDown and keyTyped stop routing keys to the picker once
     * picker is null.
     */
    private void closePicker() { if (picker != null) { picker.remove(); picker = null; stage.setKeyboardFocus(editor); } }

    private boolean pickerOpen() { return picker != null; }

    // ── разбор ──────────────────────────────────────────────────────────────
    private Ast.Program parseOrLog() {
        // Lexes and parses the whole editor buffer. A HeraclitException is written to the console
        // and turned into null, which both callers treat as "stop". Other exception types are not
        // caught here.
        try {
            List<Token> tokens = new Lexer(editor.getText()).tokenize();
            return new Parser(tokens).parseProgram();
        } catch (HeraclitException e) { logToConsole("[ошибка] " + e.getMessage()); return null; }
    }

    // ── Применить схему: загрузка в бортовую сеть + граф ──
    private void applyScheme() {
        // Order matters below. Parse and load must both succeed before the code is saved or the
        // ship's orders and target are cleared, so a failing program leaves the old scheme and
        // orders untouched.
        logToConsole("=== Загрузка схемы в бортовую сеть ===");
        Astrocyte a = GameContext.getAstrocyte();
        if (a == null) { logToConsole("[ошибка] астроцит не найден в мире"); return; }
        Ast.Program prog = parseOrLog(); if (prog == null) return;
        // Обе карты: семантический граф для проекции + рантайм-схема для отработки.
        try { a.control.loadProgram(prog, a.id); }
        catch (HeraclitException e) { logToConsole("[ошибка] " + e.getMessage()); return; }
        // The graph projection comes from a separate Interpreter run on a fresh SemanticGraph. Any
        // exception there is swallowed, so a scheme that loaded still takes effect and the graph
        // view simply keeps its previous content.
        SemanticGraph g = new SemanticGraph();
        try { new Interpreter(g).run(prog); graphView.rebuild(g);
            // Only the code view switches automatically to the graph view; if the bridge is
            // showing, it stays.
            if (viewMode == 0) { viewMode = 1; viewBtn.setText("Вид: граф"); }
        } catch (Exception ex) { /* проекция не критична */ }
        GameContext.setAstrocyteCode(editor.getText());
        a.orders.clear();   // очередь приказов сбрасывается: управление переходит к схеме
        // Dropping the target and manual control leaves steering to the loaded scheme. If the
        // scheme names no target, the next log line reports that auto-selection is on.
        a.targetNeuron = null; a.targetIsAuto = false; a.manualControl = false; a.state = Astrocyte.State.IDLE;
        logToConsole("Схема загружена: узлов " + a.control.loadedNodes() + ", связей " + a.control.loadedLinks() + ".");
        if (a.control.assignedTarget() != null) logToConsole("Явная цель: " + a.control.assignedTarget());
        else logToConsole("Явной цели нет: включён автовыбор нуждающегося узла.");
        logToConsole("Сеть работает непрерывно в мире. ESC - в сеть, наблюдать полёт.");
    }

    // ── legacy: выполнить программу и превратить связи feed/repair/patrol в разовые
    //    приказы в очереди астроцита. Непрерывное управление - только схема. ──
    private void applyLegacy() {
        // Does not touch a.control, so any scheme loaded with F5 stays loaded alongside the queued
        // orders.
        logToConsole("=== Legacy: именованные связи становятся разовыми приказами в очередь ===");
        logToConsole("Приказы исполняются по мере подлёта; непрерывное управление - только схемой (F5).");
        Astrocyte a = GameContext.getAstrocyte();
        if (a == null) { logToConsole("[ошибка] астроцит не найден в мире"); return; }
        Ast.Program prog = parseOrLog(); if (prog == null) return;

        SemanticGraph g = new SemanticGraph(); Interpreter it = new Interpreter(g);
        // The interpreter's output lines are echoed to the console before any orders are built.
        List<String> lines = it.run(prog);
        for (String line : lines) logToConsole(line);

        int queued = 0;
        // Only named links whose source is this astrocyte become orders. Unnamed links and names
        // other than feed/repair/patrol are skipped silently, and named links from other sources
        // are skipped with a warning. A repeated link enqueues the same order twice.
        for (SemanticGraph.Link l : g.links()) {
            if (l.name == null) continue;
            if (!l.from.equals(a.id)) { logToConsole("[!] приказ '" + l.name + "' не от " + a.id + ", пропущен"); continue; }
            // Feed carries the link weight as its amount. Repair targets the link's destination
            // with 0, and patrol has no target.
            if (l.name.equals("feed")) { a.enqueue(new Astrocyte.Order(Astrocyte.OrderType.FEED, l.to, l.weight)); queued++; }
            else if (l.name.equals("repair")) { a.enqueue(new Astrocyte.Order(Astrocyte.OrderType.REPAIR, l.to, 0)); queued++; }
            else if (l.name.equals("patrol")) { a.enqueue(new Astrocyte.Order(Astrocyte.OrderType.PATROL, null, 0)); queued++; }
        }
        // The buffer is saved even when no order was queued.
        GameContext.setAstrocyteCode(editor.getText());
        logToConsole("В очередь поставлено: " + queued + ", всего в очереди: " + a.queueSize());
    }

    /**
     * Linear lookup by id; returns null when no view carries that id.
     */
    private NeuronView findView(String id) { for (NeuronView nv : GameContext.getNeuronViews()) if (nv.model.id.equals(id)) return nv; return null; }

    /** Ручное кормление: рядом с целью (до 90) - сразу, дальше корабль сначала подлетает. */
    private void manualFeed() {
        // Without a target only the bridge message changes; nothing is logged to the console.
        Astrocyte a = GameContext.getAstrocyte(); if (a == null || a.targetNeuron == null) { bridgeMsg = "Нет цели: выбери узел на мини-карте."; msgT = 3; return; }
        // A target id with no matching view returns silently.
        NeuronView tv = findView(a.targetNeuron); if (tv == null) return;
        double d = Math.hypot(tv.x - a.x, tv.y - a.y);
        // Beyond 90 the ship flies a full course (phase 0, throttle 0) with pendingAction 1
        // recorded for arrival. doFeed is not called on this path.
        if (d > 90) {
            a.manualControl = true; a.manualPhase = 0; a.manualPhaseT = 0; a.manualThrottle = 0; a.pendingAction = 1;
            dist0 = Math.max(60, d);
            bridgeMsg = "Курс заложен: разгон - варп - сближение. Кормление по прибытии.";
            msgT = 4; return;
        }
        doFeed(tv, a);
    }

    private void doFeed(NeuronView tv, Astrocyte a) {
        // Signal strength gains 0.36, capped at 1.0; for example 0.8 becomes 1.0. Feeding costs no
        // NT.
        tv.model.signalStrength = Math.min(1.0, tv.model.signalStrength + 0.36);
        GameContext.getCapsule(tv.model.id).feed(0.30);
        // A beam of 2.2 s with type 1 makes feedActiveNow report true for that long, even under
        // manual control.
        a.actionBeamT = 2.2; a.actionBeamType = 1;
        bridgeMsg = "Кормление: нейротрофин течёт к узлу " + tv.model.id + ".";
        msgT = 3.0; logToConsole("Ручное кормление " + tv.model.id + ": сигнал +0.36, сытость +30%.");
    }

    private void manualRepair() {
        Astrocyte a = GameContext.getAstrocyte(); if (a == null || a.targetNeuron == null) { bridgeMsg = "Нет цели: выбери узел на мини-карте."; msgT = 3; return; }
        NeuronView tv = findView(a.targetNeuron); if (tv == null) return;
        double d = Math.hypot(tv.x - a.x, tv.y - a.y);
        if (d > 90) {
            // On the far path NT is only checked, not spent. The 5 NT are deducted in doRepair
            // when it actually runs.
            if (GameContext.neurotrophin() < 5) { bridgeMsg = "Мало нейротрофина: ремонт стоит 5 NT."; msgT = 3; return; }
            a.manualControl = true; a.manualPhase = 0; a.manualPhaseT = 0; a.manualThrottle = 0; a.pendingAction = 2;
            dist0 = Math.max(60, d);
            bridgeMsg = "Курс заложен: разгон - варп - сближение. Ремонт по прибытии.";
            msgT = 4; return;
        }
        doRepair(tv, a);
    }

    private void doRepair(NeuronView tv, Astrocyte a) {
        // Only OVERLOADED and OFFLINE nodes count as damaged; ACTIVE and HACKED nodes are refused
        // without spending NT.
        if (tv.model.state != Neuron.State.OVERLOADED && tv.model.state != Neuron.State.OFFLINE) {
            bridgeMsg = "Узел здоров: ремонт не требуется."; msgT = 3; return;
        }
        // If spendNeurotrophin returns false, the node, beam and apoptosis stay unchanged.
        if (!GameContext.spendNeurotrophin(5.0)) { bridgeMsg = "Мало нейротрофина: нужно 5 NT."; msgT = 3; return; }
        // Setting the node to ACTIVE and clearing its accumulated apoptosis happens only after
        // payment has succeeded.
        tv.model.state = Neuron.State.ACTIVE; tv.model.apoptosis = 0;
        a.actionBeamT = 2.6; a.actionBeamType = 2;
        bridgeMsg = "Ремонт: восстановительный поток к узлу " + tv.model.id + " (-5 NT).";
        msgT = 3.0; logToConsole("Ручной ремонт " + tv.model.id + ": -5 NT, узел ACTIVE.");
    }

    /**
     * layout() runs before setScrollPercentY so the pane knows the new content height. Scrolling
     * to 1 then keeps the newest line in view.
     */
    private void logToConsole(String line) {
        consoleText.append(line).append('\n');
        consoleLabel.setText(consoleText.toString());
        consoleScroll.layout(); consoleScroll.setScrollPercentY(1f);
    }

    private String dot(boolean on) { return on ? "[+]" : "[-]"; }

    /**
     * Runs at most four times a second from render. Without a ship only the short title is shown.
     */
    private void refreshStatus() {
        Astrocyte a = GameContext.getAstrocyte();
        if (a == null) { statusLabel.setText("АСТРОЦИТ · терминал управления (корабль не найден)"); return; }
        StringBuilder sb = new StringBuilder();
        sb.append("АСТРОЦИТ astro_0 · NT ").append(String.format(Locale.US, "%.0f", GameContext.neurotrophin()))
          .append(" · кр ").append(String.format(Locale.US, "%.0f", GameContext.credits()))
          .append(" · ").append(a.state).append(" · цель: ")
          .append(a.targetNeuron != null ? (a.targetNeuron + (a.targetIsAuto ? " (авто)" : " (ручная)")) : "-")
          .append(" · очередь: ").append(a.queueSize());
        // Organ markers read the loaded network directly. An engine counts as on when its signal
        // is above 0.5.
        if (a.control.isLoaded()) {
            sb.append(" · СХЕМА: ").append(a.control.loadedNodes()).append("уз/").append(a.control.loadedLinks()).append("св");
            sb.append("   органы: ")
              .append("feed ").append(dot(a.control.isFeedActive()))
              .append(" repair ").append(dot(a.control.isRepairActive()))
              .append(" eng_L ").append(dot(a.control.net().getSignal("engine_left") > 0.5))
              .append(" eng_R ").append(dot(a.control.net().getSignal("engine_right") > 0.5))
              .append(" eng_U ").append(dot(a.control.net().getSignal("engine_up") > 0.5))
              .append(" eng_D ").append(dot(a.control.net().getSignal("engine_down") > 0.5));
        } else {
            sb.append(" · СХЕМА: не загружена");
        }
        statusLabel.setText(sb.toString());
    }

    // ── рендер карточки графа; клик по карточке разворачивает её ──────────────────────
    private void drawGraphCard() {
        // When expanded, the card fills 80%×75% of the window and is centred; for 1280×720 that is
        // 1024×540 at (128, 90). Otherwise it uses the layout rectangle. touchDown repeats the
        // same geometry for its hit test.
        float W = Gdx.graphics.getWidth(), H = Gdx.graphics.getHeight();
        float cw, chh, cx, cy;
        if (graphExpanded) { cw = W * 0.8f; chh = H * 0.75f; cx = (W - cw) / 2f; cy = (H - chh) / 2f; }
        else { cx = gX; cy = gY; cw = gW; chh = gH; }

        // The camera is reset every frame to window pixels, so a resize needs no extra handling
        // here.
        graphCam.setToOrtho(false, W, H); graphCam.update();
        graphBatch.setProjectionMatrix(graphCam.combined); graphSr.setProjectionMatrix(graphCam.combined);

        graphView.render(graphBatch, graphGlow, graphSr, skin.getFont("default-font"), cx, cy, cw, chh, (float) graphTime, 1f);
    }

    private Color stateColor(Neuron.State st) {
        switch (st) { case HACKED: return ST_HACK; case OVERLOADED: return ST_OVER; case OFFLINE: return ST_OFF; default: return ST_ACTIVE; }
    }

    // ═════════ БОРТОВОЙ МОСТИК ═════════
    // ═════════ helpers (общие) ═════════
    private Color bridgeColor(NeuronView nv) {
        // The first switch returns a state colour for hacked, overloaded or offline nodes. Every
        // other state falls through to the type palette.
        switch (nv.model.state) { case HACKED: return ST_HACK; case OVERLOADED: return ST_OVER; case OFFLINE: return ST_OFF; default: }
        switch (nv.model.type) { case HUMAN: return ST_HUMAN; case AI: return ST_AI; case CORE: return ST_CORE; default: return ST_EMPTY; }
    }

    /**
     * An active type-1 beam wins in every case. Under manual control nothing else counts.
     * Otherwise feeding shows only within 90 of a real target (dist −1 means none), when the
     * scheme's feed organ fires or the ship is in FEEDING state.
     */
    private boolean feedActiveNow(Astrocyte a, NeuronView tv, double dist) {
        if (a != null && a.actionBeamT > 0 && a.actionBeamType == 1) return true;
        if (a != null && a.manualControl) return false; // в ручном режиме — только по лучу
        if (tv == null || dist < 0 || dist > 90) return false; // подкорм — только рядом с целью
        return (a != null && a.control.isLoaded() && a.control.isFeedActive())
                || (a != null && a.state == Astrocyte.State.FEEDING);
    }

    /**
     * Mirrors feedActiveNow for repair: a type-2 beam, or otherwise within 90 with the scheme's
     * repair organ or REPAIRING state.
     */
    private boolean repairActiveNow(Astrocyte a, NeuronView tv, double dist) {
        if (a != null && a.actionBeamT > 0 && a.actionBeamType == 2) return true;
        if (a != null && a.manualControl) return false;
        if (tv == null || dist < 0 || dist > 90) return false; // ремонт — только рядом с целью
        return (a != null && a.control.isLoaded() && a.control.isRepairActive())
                || (a != null && a.state == Astrocyte.State.REPAIRING);
    }

    /**
     * Draws 14 sprites along the segment. Each has a phase p that cycles 0..1 at 0.55 per second,
     * offset by i/14. Sprites shrink and fade toward the far end, and the sideways wobble (up to
     * 14 px) dies out at p=1.
     */
    private void drawBeam(float x0, float y0, float x1, float y1, boolean active, float r, float g, float b) {
        if (!active) return; int N = 14;
        for (int i = 0; i < N; i++) {
            double p = (graphTime * 0.55 + (double) i / N) % 1.0;
            float mx = x0 + (x1 - x0) * (float) p + (float) Math.sin(p * 9 + i) * 14f * (1f - (float) p);
            float my = y0 + (y1 - y0) * (float) p; float size = 26f * (1f - (float) p * 0.5f) + 6f;
            graphBatch.setColor(r, g, b, (float) (0.45 * (1 - p * 0.4)));
            graphBatch.draw(graphGlow, mx - size / 2, my - size / 2, size, size);
        }
    }

    // Капитанский мостик: звёздный фон, шар цели, манипуляторы, приборы и мини-карта.
    private void drawBridge(float delta) {
        // Draws into the layout card area but with a camera covering the whole window in pixels.
        // This only matches the stage widgets because of the ScreenViewport.
        float W = Gdx.graphics.getWidth(), H = Gdx.graphics.getHeight();
        float cx = gX, cy = gY, cw = gW, chh = gH;
        // полный экран
        graphCam.setToOrtho(false, W, H); graphCam.update();
        graphBatch.setProjectionMatrix(graphCam.combined); graphSr.setProjectionMatrix(graphCam.combined);
        // Messages only fade while the bridge is being drawn; in other views msgT does not change.
        msgT = Math.max(0, msgT - delta);

        Astrocyte a = GameContext.getAstrocyte();
        NeuronView tv = (a != null && a.targetNeuron != null) ? findView(a.targetNeuron) : null;
        double dist = (a != null && tv != null) ? Math.hypot(tv.x - a.x, tv.y - a.y) : -1;
        // Positive when closing in. For example, 500 → 490 over 0.1 s gives 100 px/s. The 1e-4
        // floor on delta avoids a division by zero.
        if (dist >= 0 && prevDist >= 0) closureSpeed = (prevDist - dist) / Math.max(1e-4, delta); // px/с, + = сближение
        prevDist = dist;

        // ── раскладка: приборная панель снизу, статус-ряд сверху, боковые колонки, в центре лобовое стекло
        final float dashH = 56f, topH = 26f, sideW = Math.min(230f, cw * 0.26f);
        // With cw=904 the side columns are 230 wide and the windscreen is 444 wide. With chh=596
        // the windscreen is 514 tall. ccX, ccY is its centre and the vanishing point for the
        // stars.
        float wsX = cx + sideW, wsY = cy + dashH, wsW = cw - sideW * 2, wsH = chh - dashH - topH;
        float ccX = wsX + wsW / 2f, ccY = wsY + wsH / 2f;

        // рама дашборда
        graphSr.begin(ShapeRenderer.ShapeType.Filled);
        // Opaque backdrop first, then the dashboard, status strip and side columns. Everything
        // after this is drawn on top.
        graphSr.setColor(0.02f, 0.03f, 0.06f, 0.96f); graphSr.rect(cx, cy, cw, chh);
        graphSr.setColor(0.05f, 0.08f, 0.14f, 0.92f); graphSr.rect(cx, cy, cw, dashH);            // нижний приборный ряд
        graphSr.rect(cx, cy + chh - topH, cw, topH);                                               // верхний статус-ряд
        graphSr.setColor(0.04f, 0.06f, 0.11f, 0.8f); graphSr.rect(cx, wsY, sideW, wsH);           // левая колонка
        graphSr.rect(cx + cw - sideW, wsY, sideW, wsH);                                            // правая колонка
        graphSr.end();

        // ── звёзды: раскладываются один раз с фиксированным зерном
        if (!starsInit) {
            // A fixed seed gives the same starfield on every run. x and y are in [−1, 1) and depth
            // z in [0.08, 1).
            Random rnd = new Random(4242);
            for (int i = 0; i < starX.length; i++) { starX[i] = (rnd.nextFloat() - 0.5f) * 2f; starY[i] = (rnd.nextFloat() - 0.5f) * 2f; starZ[i] = 0.08f + rnd.nextFloat() * 0.92f; }
            starsInit = true;
        }
        // Without a ship, throttle 0 and phase 0 make the stars drift at the slowest speed.
        double throttle = a != null ? a.manualThrottle : 0;
        int phase = a != null ? a.manualPhase : 0;
        // Star speed per phase. Phase 0 runs from 0.04 to 0.20 with throttle, and warp is 0.95.
        // Approach slows with distance, for example dist 150 gives 0.10 + 0.35·0.5 = 0.275, and
        // dist −1 clamps to 0.10. Phase 3 or any other value gives 0.
        double cruise = phase == 0 ? 0.04 + 0.16 * throttle
                : phase == 1 ? 0.95
                : phase == 2 ? 0.10 + 0.35 * Math.min(1, Math.max(0, dist) / 300.0) : 0; // цель приближается
        // Number of trailing ghost copies per star. Warp gives 7, phase 0 at full throttle gives
        // 1, and idle gives 0.
        int streaks = (int) (cruise * 8);                                 // штрихи за звёздами
        // Экранный радиус непрозрачного диска цели и внешний радиус линзы-гало; 0 — цели нет
        float tgtDiaPx = 0, lensOuterR = 0;
        // tgtDiaPx holds half the drawn sphere diameter, i.e. its screen radius. For radius 20:
        // dist 300 gives 900·20/300 = 60 → 30 px, while dist 30 uses max(60, dist), giving 300 →
        // 150 px. The result is capped at 430 before halving.
        if (tv != null && dist >= 0) {
            float minSize = (float) tv.radius * 0.8f;
            tgtDiaPx = (float) Math.max(minSize, Math.min(430, tv.radius * 900 / Math.max(60, dist))) * 0.5f;
            lensOuterR = tgtDiaPx * 1.18f;
        }
        // Squared radii let each star be tested against the disk and lens without a square root.
        float tgtR2 = tgtDiaPx * tgtDiaPx, lensR2 = lensOuterR * lensOuterR;

        graphBatch.begin();
        for (int i = 0; i < starX.length; i++) {
            // Stars move toward the viewer by lowering z. The rate factor 0.6..1.12, from i%5,
            // gives parallax layers.
            starZ[i] -= (float) (delta * cruise * (0.6 + (i % 5) * 0.13));
            // A star that reaches z<0.05 goes back to full depth. Its x and y are scrambled by
            // multiply-and-mod, which keeps the sign and stays within (−1, 1).
            if (starZ[i] < 0.05f) { starZ[i] = 1f; starX[i] = (starX[i] * 7.31f) % 1f; starY[i] = (starY[i] * 3.77f) % 1f; }
            // Perspective divide by depth. Stars that project outside the windscreen are skipped
            // for drawing but keep moving.
            float px = ccX + starX[i] / starZ[i] * wsW * 0.3f, py = ccY + starY[i] / starZ[i] * wsH * 0.3f;
            if (px < wsX || px > wsX + wsW || py < wsY || py > wsY + wsH) continue;
            float dx = px - ccX, dy = py - ccY, d2 = dx * dx + dy * dy;
            float bright = 1f - starZ[i];
            float tw = (float) (0.85 + 0.15 * Math.sin(graphTime * (1.5 + i % 3) + i)); // мерцание
            if (tgtDiaPx > 0 && d2 < tgtR2) continue;          // диск цели закрывает звёзды
            float lensBoost = 1f;                               // яркость в кольце линзы
            float radialShift = 0f;                             // линза: отгиб звёзд
            // In the lens ring t runs from 0 at the disk edge to 1 at the outer edge. At t=0
            // brightness is ×3.2 and the star is pushed 6 px outward; both fall to nothing at t=1.
            // The check d2>1 keeps the later normalisation away from a zero length.
            if (tgtDiaPx > 0 && d2 < lensR2 && d2 > 1f) {
                float d = (float) Math.sqrt(d2);
                float t = (d - tgtDiaPx) / (lensOuterR - tgtDiaPx);  // 0 у диска .. 1 у кольца
                lensBoost = 1f + 2.2f * (1f - t) * (1f - t);
                radialShift = (1f - t) * 6f;
            }
            float fx = px, fy = py;
            if (radialShift > 0 && d2 > 1f) { float inv = 1f / (float) Math.sqrt(d2);
                fx = px + dx * inv * radialShift; fy = py + dy * inv * radialShift; }
            // Near stars (small z) are larger and brighter: size goes from 2.5 to 7.5 px. Alpha
            // includes twinkle and the lens boost, capped at 1.
            float size = 2.5f + 5.0f * bright, alpha = Math.min(1f, (0.15f + 0.5f * bright) * tw * lensBoost);
            // The lens boost also shifts the colour toward white: at boost 3.2 red and green reach
            // 1.
            graphBatch.setColor(0.80f + 0.20f * (lensBoost - 1) / 2.2f, 0.88f + 0.12f * (lensBoost - 1) / 2.2f, 1f, alpha);
            graphBatch.draw(graphGlow, fx - size / 2, fy - size / 2, size, size);
            // Each streak re-projects the same star at a depth k farther away, so it lies nearer
            // the centre and behind the star. At warp (cruise 0.95) the first step is k≈0.114.
            // Streaks are also hidden by the disk and bent by the lens.
            for (int s = 1; s <= streaks; s++) {
                float k = 0.030f * s * (float) cruise * 4.0f;
                float z2 = starZ[i] + k;
                float sx = ccX + starX[i] / z2 * wsW * 0.3f, sy = ccY + starY[i] / z2 * wsH * 0.3f;
                float sdx = sx-ccX, sdy = sy-ccY, sd2 = sdx*sdx + sdy*sdy;
                if (tgtDiaPx > 0 && sd2 < tgtR2) continue;
                float sf = sx, sft = sy, sb = 1f;       // штрихи тоже преломляются
                if (tgtDiaPx > 0 && sd2 < lensR2 && sd2 > 1f) {
                    float sd_ = (float)Math.sqrt(sd2); float tt = (sd_-tgtDiaPx)/(lensOuterR-tgtDiaPx);
                    sb = 1f + 2.2f*(1f-tt)*(1f-tt); float sr = (1f-tt)*6f;
                    if (sr > 0) { float inv2 = 1f/sd_; sf = sx + sdx*inv2*sr; sft = sy + sdy*inv2*sr; } }
                float ss = size * (1f - 0.18f * s);
                float sa = Math.min(1f, (0.30f + 0.40f * bright) / s * sb);
                graphBatch.setColor(0.75f, 0.85f, 1f, sa);
                graphBatch.draw(graphGlow, sf - ss / 2, sft - ss / 2, ss, ss);
            }
        }
        // Шар цели в центре стекла
        float segR = 0;                                   // экранный размер шара цели (для манипуляторов)
        // Layered glow sprites: a faint outer halo, a limb, the body, a core lightened 40% toward
        // white, a pulsing ring and, nearby, a glint.
        if (tv != null && dist >= 0) {
            Color c = bridgeColor(tv);
            float minSize = (float) tv.radius * 0.8f;
            // Recomputes the same clamped diameter as tgtDiaPx·2. So the disk that hides stars has
            // the same radius as the core sprite drawn at diam.
            float diam = (float) Math.max(minSize, Math.min(430, tv.radius * 900 / Math.max(60, dist)));
            float lensOut = diam * 1.1f;                  // внешнее гало
            float pulse = 0.5f + 0.5f * (float) Math.sin(graphTime * 1.4);
            graphBatch.setColor(c.r, c.g, c.b, 0.08f + 0.06f * pulse);
            graphBatch.draw(graphGlow, ccX - lensOut, ccY - lensOut, lensOut * 2, lensOut * 2);
            graphBatch.setColor(c.r, c.g, c.b, 0.18f + 0.10f * pulse);
            graphBatch.draw(graphGlow, ccX - diam * 0.55f, ccY - diam * 0.55f, diam * 1.1f, diam * 1.1f); // лимб
            graphBatch.setColor(c.r, c.g, c.b, 0.16f);
            graphBatch.draw(graphGlow, ccX - diam, ccY - diam, diam * 2, diam * 2);                          // тело
            // светлое ядро
            graphBatch.setColor(c.r + (1 - c.r) * 0.40f, c.g + (1 - c.g) * 0.40f, c.b + (1 - c.b) * 0.40f, 0.75f);
            graphBatch.draw(graphGlow, ccX - diam / 2, ccY - diam / 2, diam, diam);
            float r2 = diam * (0.75f + 0.10f * (float) Math.sin(graphTime * 2.2));
            graphBatch.setColor(c.r, c.g, c.b, 0.22f);
            graphBatch.draw(graphGlow, ccX - r2, ccY - r2, r2 * 2, r2 * 2);                        // пульсирующее кольцо
            // The glint only appears within 300 and strengthens as the ship closes in; dist 150
            // gives alpha 0.175.
            if (dist < 300) {                                   // блик, растущий при приближении
                float sz = diam * 0.35f;
                graphBatch.setColor(1f, 0.92f, 0.8f, 0.35f * (1f - (float) dist / 300f));
                graphBatch.draw(graphGlow, ccX - sz / 2, ccY - sz / 2, sz, sz);
            }
            // segR stays 0 without a target, which keeps the manipulators swaying idle and
            // suppresses the beam ring.
            segR = diam;
        }

        // ── манипуляторы снизу корабля; ближе 140 тянутся к цели, полностью достают у 80
        boolean feedOn = feedActiveNow(a, tv, dist), repOn = repairActiveNow(a, tv, dist);
        // Arm extension: (140−dist)/60 clamped to 0..1. So 140 gives 0, 110 gives 0.5, 80 or less
        // gives 1, and no target (dist −1) is treated as 140.
        float reach = (float) Math.max(0, Math.min(1, (140 - (dist < 0 ? 140 : dist)) / 60.0));
        for (int k = 0; k < 5; k++) {
            // Five arms rooted 46 px apart around the centre, just below the windscreen's bottom
            // edge.
            float bx = ccX + (k - 2) * 46, by = wsY - 6;
            float swayX = bx + (float)Math.sin(graphTime * 0.5 + k) * 30, swayY = wsY + wsH * 0.35f; // медленное покачивание
            // At the target the tips fan across the sphere's lower part, offset by (k−2)·0.18·segR
            // and 0.42·segR below centre. Without a target they hover at a swaying idle point.
            float tx = (tv != null && segR > 0) ? ccX + (k - 2) * segR * 0.18f : swayX;
            float ty = (tv != null && segR > 0) ? ccY - segR * 0.42f : swayY;
            // Tips blend from the idle point to the target point by reach.
            float ex = swayX + (tx - swayX) * reach, ey = swayY + (ty - swayY) * reach;
            float ctrlX = (bx + ex) / 2 + (float) Math.sin(graphTime * 0.7 + k * 1.3) * 24; // живой изгиб
            float ctrlY = (by + ey) / 2 + (float) Math.cos(graphTime * 0.6 + k) * 18;
            int N = 12;
            // Each arm is a quadratic Bézier from root to tip through a wobbling control point. It
            // is sampled at 12 points from p=1/12 to 1, with sprites shrinking from 20 to 10.4 px
            // and fading toward the tip.
            for (int i = 1; i <= N; i++) {
                float p = (float) i / N, q = 1f - p;
                float px = q * q * bx + 2 * q * p * ctrlX + p * p * ex;
                float py = q * q * by + 2 * q * p * ctrlY + p * p * ey;
                float size = 16f * (1f - p * 0.6f) + 4f;
                graphBatch.setColor(TENT.r, TENT.g, TENT.b, 0.35f * (1f - p * 0.7f));
                graphBatch.draw(graphGlow, px - size / 2, py - size / 2, size, size);
            }
            // поток по манипуляторам к цели при кормлении/ремонте
            if ((feedOn || repOn) && reach > 0.8f) { for (int j = 0; j < 6; j++) {
                float p = (float) ((graphTime * 0.5 + j / 6.0) % 1.0), q = 1f - p;
                float px = q * q * bx + 2 * q * p * ctrlX + p * p * ex;
                float py = q * q * by + 2 * q * p * ctrlY + p * p * ey;
                float size = 18f * (1f - p * 0.4f) + 5f;
                if (feedOn) graphBatch.setColor(1f, 0.78f, 0.3f, 0.5f * (1f - p * 0.3f));
                else graphBatch.setColor(0.72f, 0.45f, 1f, 0.5f * (1f - p * 0.3f));
                graphBatch.draw(graphGlow, px - size / 2, py - size / 2, size, size);
            }}
        }
        // лучевое кольцо вокруг шара цели при активных кормлении/ремонте
        if ((feedOn || repOn) && reach > 0.8f && segR > 0) {
            // A pulsing ring around the target, 1.3 to 1.55 times segR wide, in the same colour
            // choice as the arm flow.
            float pulse = 0.5f + 0.5f * (float) Math.sin(graphTime * 3.0), rr = segR * (1.3f + 0.25f * pulse);
            if (feedOn) graphBatch.setColor(1f, 0.78f, 0.3f, 0.18f + 0.10f * pulse);
            else graphBatch.setColor(0.72f, 0.45f, 1f, 0.18f + 0.10f * pulse);
            graphBatch.draw(graphGlow, ccX - rr / 2, ccY - rr / 2, rr, rr);
        }
        graphBatch.end();

        // ── полоса прогресса сближения (под верхним статус-рядом) ──
        graphSr.begin(ShapeRenderer.ShapeType.Filled);

        // Track of the approach bar under the status strip. The fill is 1 − dist/max(120, dist0),
        // clamped; for example dist0 600 and dist 150 fill 75%.
        graphSr.setColor(0.10f, 0.14f, 0.22f, 0.9f); graphSr.rect(wsX, cy + chh - topH - 8, wsW, 5);
        if (dist >= 0) { float prog = (float) Math.max(0, Math.min(1, 1.0 - dist / Math.max(120, dist0)));
            graphSr.setColor(0.4f, 0.8f, 1f, 0.8f); graphSr.rect(wsX, cy + chh - topH - 8, wsW * prog, 5); }
        graphSr.end();
        // рамка лобового стекла
        graphSr.begin(ShapeRenderer.ShapeType.Line);
        graphSr.setColor(0.3f, 0.45f, 0.7f, 0.5f); graphSr.rect(wsX, wsY, wsW, wsH);
        graphSr.end();

        // The skin font is shared with stage labels, so its colour is saved here and restored
        // before the batch ends.
        BitmapFont font = skin.getFont("default-font");
        Color old = new Color(font.getColor());
        graphBatch.begin();
        // ── верхний статус-ряд ──
        font.setColor(0.85f, 0.92f, 1f, 0.95f);
        font.draw(graphBatch, "КАПИТАНСКИЙ МОСТИК · лобовое стекло · F2 - вид", cx + 10, cy + chh - 8);

        // ── левая колонка: состояние цели и её капсулы ──
        float lx = cx + 10, ly = wsY + wsH - 16;
        // The left column lists the target's state and its capsule readings. CapsuleState comes
        // from GameContext by the target's id.
        font.setColor(0.75f, 0.85f, 0.95f, 0.9f);
        if (tv != null) {
            CapsuleState cs = GameContext.getCapsule(tv.model.id);
            font.draw(graphBatch, "ЦЕЛЬ: " + tv.model.id, lx, ly); ly -= 18;
            font.draw(graphBatch, "состояние: " + tv.model.state, lx, ly); ly -= 18;
            font.draw(graphBatch, String.format(Locale.US, "дист %.0f  сближ %.0f/с", dist, closureSpeed), lx, ly); ly -= 18;
            font.draw(graphBatch, String.format(Locale.US, "сигнал %.2f  апоптоз %.2f", tv.model.signalStrength, tv.model.apoptosis), lx, ly); ly -= 22;
            font.draw(graphBatch, "КАПСУЛА:", lx, ly); ly -= 16;
            font.draw(graphBatch, String.format(Locale.US, "сытость %.0f%%  кислород %.0f%%", cs.satiation()*100, cs.oxygen*100), lx, ly); ly -= 16;
            font.draw(graphBatch, String.format(Locale.US, "стресс %.0f%%  корпус %.0f%%", cs.stress*100, cs.hull*100), lx, ly); ly -= 16;
            font.draw(graphBatch, String.format(Locale.US, "отходы %.0f%%  co2 %.0f%%", cs.waste*100, cs.co2*100), lx, ly);
        } else { font.draw(graphBatch, "ЦЕЛЬ: не выбрана", lx, ly); ly -= 18;
            font.draw(graphBatch, "Кликни узел на мини-карте", lx, ly); ly -= 18;
            font.draw(graphBatch, "(низ правой колонки).", lx, ly); }
        // ── правая колонка: борт ──
        float rx = cx + cw - sideW + 10, ry = wsY + wsH - 16;
        // The right column shows ship data, and lower down the minimap.
        font.setColor(0.85f, 0.92f, 1f, 0.95f);
        font.draw(graphBatch, "КОРАБЛЬ astro_0", rx, ry); ry -= 18;
        font.setColor(0.75f, 0.85f, 0.95f, 0.9f);
        // Phase names follow the cruise table above: 0 accelerate, 1 warp, 2 approach, anything
        // else at target.
        String phaseName = phase == 0 ? "разгон" : phase == 1 ? "ВАРП" : phase == 2 ? "сближение" : "у цели";
        // Under manual control the flight phase is shown; otherwise the ship's state.
        font.draw(graphBatch, a != null ? ("режим: " + (a.manualControl ? phaseName : a.state.toString())) : "корабль: н/д", rx, ry); ry -= 18;
        font.draw(graphBatch, a != null ? ("очередь: " + a.queueSize() + (a.targetIsAuto ? " · цель авто" : " · цель ручная")) : "", rx, ry); ry -= 18;
        font.draw(graphBatch, String.format(Locale.US, "кредиты %.0f · NT %.0f", GameContext.credits(), GameContext.neurotrophin()), rx, ry); ry -= 18;
        font.draw(graphBatch, String.format(Locale.US, "дроссель %.0f%%", throttle*100), rx, ry);
        graphBatch.end();

        // ── мини-карта сети + метка корабля (правая колонка) ──
        mmW = sideW - 20; mmH = 110; mmX = rx; mmY = wsY + 8;
        // Stores the minimap box in fields, because touchDown hit-tests against the box from the
        // last drawn frame. Until the bridge has been drawn once, the box is all zeros and catches
        // no clicks.
        graphSr.begin(ShapeRenderer.ShapeType.Line);
        graphSr.setColor(0.25f, 0.4f, 0.6f, 0.5f); graphSr.rect(mmX, mmY, mmW, mmH); graphSr.end();
        graphBatch.begin();
        for (NeuronView nv : GameContext.getNeuronViews()) {
            // Maps world −1000..1000 on each axis onto the box; for example world (0, 0) lands at
            // the box centre. Nodes outside that range are drawn outside the box.
            float px2 = mmX + mmW * (float) ((nv.x + 1000) / 2000.0), py2 = mmY + mmH * (float) ((nv.y + 1000) / 2000.0);
            Color c = bridgeColor(nv); graphBatch.setColor(c.r, c.g, c.b, 0.8f);
            graphBatch.draw(graphGlow, px2 - 4, py2 - 4, 8, 8);
            // The current target gets an extra white marker beneath the coloured dot's position.
            if (tv != null && nv.model.id.equals(tv.model.id)) { graphBatch.setColor(1, 1, 1, 0.9f); graphBatch.draw(graphGlow, px2 - 7, py2 - 7, 14, 14); }
        }
        if (a != null) { float ax2 = mmX + mmW * (float) ((a.x + 1000) / 2000.0), ay2 = mmY + mmH * (float) ((a.y + 1000) / 2000.0);
            graphBatch.setColor(1f, 0.85f, 0.4f, 0.95f); graphBatch.draw(graphGlow, ax2 - 5, ay2 - 5, 10, 10); } // капитанская метка

        // ── сообщение в верхнем статус-ряду ──────────────────────────────
        font.setColor(0.95f, 0.85f, 0.5f, msgT > 0 ? 0.95f : 0);
        // Starts at 42% of the card width, to the right of the strip's title text.
        font.draw(graphBatch, bridgeMsg, cx + cw * 0.42f, cy + chh - 8);

        // ── нижний приборный ряд — 3 индикатора действий + ресурсы ──
        if (a != null) {
            // The summed engine signals are only used when a scheme is loaded and manual control
            // is off.
            double eng = a.control.net().getSignal("engine_left") + a.control.net().getSignal("engine_right")
                       + a.control.net().getSignal("engine_up") + a.control.net().getSignal("engine_down");
            boolean feedLamp = feedActiveNow(a, tv, dist), repairLamp = repairActiveNow(a, tv, dist);
            // The drive lamp follows the flight phase under manual control, the engine sum (>0.5)
            // with a scheme, and otherwise simply whether a target exists.
            boolean engLamp = a.manualControl ? a.manualPhase < 3 :
                               (a.control.isLoaded() ? (eng > 0.5) : a.targetNeuron != null);
            boolean[] on = { feedLamp, repairLamp, engLamp };
            float[] lr = { 1f, 0.72f, 0.4f }, lg = { 0.78f, 0.45f, 0.8f }, lb = { 0.3f, 1f, 0.95f };
            String[] cap = { "корм", "ремонт", "движ" };
            // Lamps sit at fixed offsets from the card's left edge, 74 px apart, with captions
            // centred under them.
            for (int i = 0; i < 3; i++) { float lx2 = cx + 340 + i * 74, ly2 = cy + 38;
                if (on[i]) { graphBatch.setColor(lr[i], lg[i], lb[i], 0.25f); graphBatch.draw(graphGlow, lx2 - 18, ly2 - 18, 36, 36); }
                graphBatch.setColor(lr[i], lg[i], lb[i], on[i] ? 0.9f : 0.12f);
                graphBatch.draw(graphGlow, lx2 - 8, ly2 - 8, 16, 16);
                font.setColor(on[i] ? 0.85f : 0.55f, on[i] ? 0.92f : 0.65f, 1f, 0.9f);
                drawCentered(font, graphBatch, cap[i], lx2, cy + 18);
            }
            // ресурсы правее ламп
            float resX = Math.min(cx + 580, cx + cw - 250);
            // Resources start at cx+580, or earlier if the card is narrow enough that 250 px would
            // not remain.
            font.setColor(0.75f, 0.85f, 0.95f, 0.9f);
            font.draw(graphBatch, String.format(Locale.US, "NT %.0f · кредиты %.0f · очередь %d", GameContext.neurotrophin(), GameContext.credits(), a.queueSize()), resX, cy + 34);
        }
        font.setColor(old);
        graphBatch.end();
    }

    // ── рендер ──────────────────────────────────────────────────────────────
    @Override public void render(float delta) {
        // Order per frame: clear, fit label widths, refresh the status line, set widget
        // visibility, draw the graph or bridge, then the stage. The manual panel, button bar and
        // status line therefore draw over the custom views.
        graphTime += delta;
        Gdx.gl.glClearColor(0.02f, 0.03f, 0.05f, 1f); Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // ширина текста подгоняется под панель прокрутки
        fitLabelToPane(manualLabel, manualScroll); fitLabelToPane(consoleLabel, consoleScroll);

        // Throttles refreshStatus to every 0.25 s.
        statusTimer -= delta;
        if (statusTimer <= 0) { statusTimer = 0.25; refreshStatus(); }

        feedBeamT = Math.max(0, feedBeamT - delta); repairBeamT = Math.max(0, repairBeamT - delta);

        // The manual panel, button bar and status line stay visible in every mode. The editor and
        // console show only in code view, and the Feed/Repair buttons only on the bridge.
        editor.setVisible(viewMode == 0); consoleScroll.setVisible(viewMode == 0);
        feedBtn.setVisible(viewMode == 2); repairBtn.setVisible(viewMode == 2);
        if (viewMode == 1) { drawGraphCard(); }
        // GameContext.tickManualFlight is called from this screen only while the bridge is shown.
        if (viewMode == 2) { GameContext.tickManualFlight(delta); drawBridge(delta); }
        stage.act(delta); stage.draw();
    }

    /**
     * Sets the wrap width to the pane width minus 24 px, leaving room for the scrollbar. The 1 px
     * tolerance avoids invalidating the layout every frame.
     */
    private void fitLabelToPane(Label label, ScrollPane pane) {
        float want = pane.getWidth() - 24f;
        if (want > 0 && Math.abs(label.getWidth() - want) > 1f) { label.setWidth(want); label.invalidateHierarchy(); }
    }

    // ── InputProcessor ─────────────────────────────────────────────────────
    @Override public boolean keyDown(int keycode) {
        // Keys only reach here when the stage did not use them. While the picker is open only
        // Escape is acted on here, and every other key is left alone.
        if (pickerOpen()) { if (keycode == Keys.ESCAPE) { closePicker(); return true; } return false; } // stage ведёт поле пикера

        // The Ctrl shortcuts are checked before the function keys and before anything is forwarded
        // to the editor.
        boolean ctrl = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
        if (ctrl && keycode == Keys.S) { openPicker(true); return true; }       // Ctrl+S — сохранить
        if (ctrl && keycode == Keys.O) { openPicker(false); return true; }      // Ctrl+O — открыть
        // Empties the buffer without touching the saved program. If the screen is left with it
        // empty, the next show loads the template.
        if (ctrl && keycode == Keys.N) { editor.setText(""); logToConsole("Новый буфер программы."); return true; } // Ctrl+N — новый

        if (keycode == Keys.F2) { toggleView(); return true; }

        if (keycode == Keys.F3) { openPicker(false); return true; }
        if (keycode == Keys.F4) { openPicker(true); return true; }
        if (keycode == Keys.F5) { applyScheme(); return true; }
        if (keycode == Keys.F6) { applyLegacy(); return true; }
        if (keycode == Keys.F7) {
            editor.setText(templateCode());
            logToConsole("В буфер подставлен шаблон пастуха (без сохранения в профиль).");
            return true;
        }

        // Returning to the network triggers hide, which saves the editor text.
        if (keycode == Keys.ESCAPE) { GameContext.showNetwork(); return true; }
        // остальные клавиши уходят в редактор (стрелки, Home/End, Enter...)
        return editor.externalKeyDown(keycode);
    }
    /**
     * No text is typed while the picker is open or outside code view, so the hidden editor cannot
     * change on the graph or bridge views.
     */
    @Override public boolean keyTyped(char character) {
        if (pickerOpen()) return false;
        if (viewMode != 0) return false;  // вне вида кода набор игнорируется
        return editor.externalKeyTyped(character);
    }

    // ── ввод на мостике: клик по мини-карте = ручная цель ─────────────────
    @Override public boolean touchDown(int sx, int sy, int p, int btn) {
        // Input y runs top-down, so fy flips it into the bottom-up space the drawing uses.
        float W = Gdx.graphics.getWidth(), H = Gdx.graphics.getHeight(), fy = H - sy;
        if (viewMode == 2 && btn == Input.Buttons.LEFT) {
            // Tests against the minimap box stored by the last drawBridge frame.
            if (sx >= mmX && sx <= mmX + mmW && fy >= mmY && fy <= mmY + mmH) {
                // Inverse of the minimap mapping: a click at the box centre gives world (0, 0),
                // and the box corners give ±1000.
                double wx = (sx - mmX) / mmW * 2000.0 - 1000.0, wy = (fy - mmY) / mmH * 2000.0 - 1000.0;
                NeuronView best = null; double bd = 1e18;
                for (NeuronView nv : GameContext.getNeuronViews()) { double d = Math.hypot(nv.x - wx, nv.y - wy); if (d < bd) { bd = d; best = nv; } }
                // Picks the nearest node within 120 world units of the click point. A click in the
                // box with no node that close falls through and returns false.
                if (best != null && bd < 120) {
                    Astrocyte a = GameContext.getAstrocyte();
                    if (a != null) { a.targetNeuron = best.model.id; a.targetIsAuto = false; a.state = Astrocyte.State.IDLE;
                        // A click always plans a full course from phase 0 with no pending action,
                        // even when the node is already close.
                        a.manualControl = true; a.manualThrottle = 0; a.manualPhase = 0; a.manualPhaseT = 0; a.pendingAction = 0;
                        dist0 = Math.max(60, Math.hypot(best.x - a.x, best.y - a.y));
                        bridgeMsg = "Цель " + best.model.id + ": курс проложен, разгон."; msgT = 3.0;
                        logToConsole("Ручная цель: " + best.model.id); }
                    return true;
                }
            }
            return false;
        }
        // In graph view a left click inside the current card rectangle toggles expansion. When
        // expanded, the hit area is the enlarged centred rectangle, so a click anywhere on it
        // folds the card back.
        if (viewMode == 1 && btn == Input.Buttons.LEFT) {
            float cw, chh, cx, cy;
            if (graphExpanded) { cw = W * 0.8f; chh = H * 0.75f; cx = (W - cw) / 2f; cy = (H - chh) / 2f; }
            else { cx = gX; cy = gY; cw = gW; chh = gH; }
            if (sx >= cx && sx <= cx + cw && fy >= cy && fy <= cy + chh) { graphExpanded = !graphExpanded; return true; }
        }
        return false;
    }
    @Override public boolean touchDragged(int x, int y, int p) { return false; }

    @Override public boolean touchUp(int x, int y, int p, int b) { return false; }
    @Override public boolean touchCancelled(int x, int y, int p, int b) { return false; }

    /**
     * Mouse-wheel scrolling goes to UiUtil.hoverScroll with the manual and console panes.
     */
    @Override public boolean scrolled(float ax, float ay) { return UiUtil.hoverScroll(stage, ay, manualScroll, consoleScroll); }

    @Override public boolean keyUp(int keycode) { return false; }

    @Override public boolean mouseMoved(int x, int y) { return false; }

    // ── управление ─────────────────────────────────────────────────────────
    @Override public void resize(int width, int height) { stage.getViewport().update(width, height, true); layoutPanels(); }

    @Override public void pause() {}

    @Override public void resume() {}

    /**
     * Saves the buffer to GameContext, detaches input so this screen gets no more events, and
     * closes the editor's popup.
     */
    @Override public void hide() { GameContext.setAstrocyteCode(editor.getText()); Gdx.input.setInputProcessor(null); editor.closePopup(); }

    /**
     * The null checks cover resources created in show. The stage and skin are disposed without a
     * check, since show creates them too.
     */
    @Override public void dispose() { if (graphBatch != null) graphBatch.dispose(); if (graphGlowTex != null) graphGlowTex.dispose();
        if (graphSr != null) graphSr.dispose();
        stage.dispose(); skin.dispose(); }
}
