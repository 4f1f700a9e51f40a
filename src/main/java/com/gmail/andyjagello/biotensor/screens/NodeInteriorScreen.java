/*
 * Runs the interior view of one network node. It picks a task offer for the node and lets the
 * player edit, load and save a program in the node's language. It runs that program and checks it
 * against the task's criteria, while drawing the node's capsule scene and a graph card behind a
 * scene2d stage. show() must run first: it builds the skin, resolves the task, creates the render
 * objects and panels, then installs an input multiplexer in which the stage sees events before
 * this class's own handlers. A run leaves either a semantic graph (lastGraph) or, for capsule
 * tasks, a prepared rig (pendingRig), and checkCode consumes whichever applies. Draft code, the
 * active task and the accepted rig live in GameContext keyed by neuronId, so they outlive this
 * screen.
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
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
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
import com.gmail.andyjagello.biotensor.model.CapsuleState;
import com.gmail.andyjagello.biotensor.model.NetworkModel;
import com.gmail.andyjagello.biotensor.model.Neuron;
import com.gmail.andyjagello.biotensor.sim.NodeRig;
import com.gmail.andyjagello.biotensor.sim.Trace;
import com.gmail.andyjagello.biotensor.tasks.Check;
import com.gmail.andyjagello.biotensor.tasks.Faction;
import com.gmail.andyjagello.biotensor.tasks.Task;
import com.gmail.andyjagello.biotensor.tasks.TaskGenerator;
import com.gmail.andyjagello.biotensor.tasks.TaskRegistry;
import com.gmail.andyjagello.biotensor.ui.CodeEditor;
import com.gmail.andyjagello.biotensor.ui.FilePicker;
import com.gmail.andyjagello.biotensor.ui.GraphView;
import com.gmail.andyjagello.biotensor.ui.UiUtil;
import com.gmail.andyjagello.biotensor.view.CapsuleScene;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Экран внутреннего представления узла: задачи, редактор кода Heraclit,
 * файл-пикер, режим «сцена/терминал».
 */
public class NodeInteriorScreen implements Screen, InputProcessor {

    /**
     * Node id used as the key for every GameContext lookup: the model neuron, active task, draft
     * code, capsule state, stored graph and accepted rig.
     */
    private final String neuronId;

    private Stage stage;
    private Skin skin;
    private CodeEditor editor;
    private Label consoleLabel; private ScrollPane consoleScroll;
    private Label taskLabel; private ScrollPane taskScroll;
    private Label capsuleLabel; private ScrollPane capsuleScroll;
    private Label hintLabel; private Table btnTable;
    /**
     * Open file dialog, or null; non-null means key input is kept away from the editor (see
     * keyDown and keyTyped) and further picker requests are ignored.
     */
    private FilePicker picker;

    /**
     * Whole console history; logToConsole appends to it and re-sets the full text on consoleLabel
     * every time.
     */
    private final StringBuilder consoleText = new StringBuilder();
    /**
     * Countdown in seconds to the next capsule panel refresh; starting at zero makes the first
     * rendered frame refresh at once.
     */
    private double capsuleTimer = 0;
    /**
     * false is scene mode, true is terminal mode; layoutPanels reads it for panel bounds and
     * drawScene for scene position and dimming.
     */
    private boolean terminalFocus = false;

    private SpriteBatch sceneBatch;
    private OrthographicCamera sceneCam;
    /**
     * Radial white glow built once by createSceneGlow and passed as the sprite to both the capsule
     * scene and the graph card.
     */
    private Texture sceneGlowTex; private TextureRegion sceneGlow;
    private final CapsuleScene scene = new CapsuleScene();
    /**
     * Seconds summed from render deltas; given to the scene and graph renderers as their animation
     * clock.
     */
    private double sceneTime = 0;

    // --- задача узла и результаты запуска ---
    private List<Task> offers;
    /**
     * Task the editor works on; every change is also stored as the node's active task in
     * GameContext.
     */
    private Task currentTask;
    /**
     * Graph of the last fully successful non-capsule run; null means no usable run, which makes
     * checkCode run the code first.
     */
    private SemanticGraph lastGraph;
    /**
     * Output lines of the last run, seed lines first, handed to every check together with the
     * graph.
     */
    private List<String> lastConsole;
    // Стенд капсульной задачи: проверка прогоняет на нём трассу контроллера.
    private NodeRig pendingRig;
    private final GraphView graphView = new GraphView();
    private ShapeRenderer graphSr;       // для примитивов карты
    private boolean showGraph = true;    // показ карты
    /**
     * Whether the graph card is drawn large and centred; F2 and a left click on the card toggle
     * it.
     */
    private boolean graphExpanded = false;

    /**
     * Only stores the id; every resource is created in show(), so the other methods rely on show()
     * having run.
     */
    public NodeInteriorScreen(String neuronId) { this.neuronId = neuronId; }

    @Override
    public void show() {
        // A ScreenViewport keeps stage units equal to pixels, which is what the fixed pixel sizes
        // in layoutPanels assume.
        stage = new Stage(new ScreenViewport());
        createSkin();
        // resolveTask must come before buildLayout, because buildLayout fills the task panel and
        // the editor from currentTask.
        resolveTask();

        sceneBatch = new SpriteBatch();
        sceneCam = new OrthographicCamera();
        createSceneGlow();

        // layoutPanels runs after buildLayout because it sets bounds on the actors created there.
        graphSr = new ShapeRenderer(); buildLayout();
        layoutPanels();

        // The stage is added first, so it gets every event first; only events it leaves unhandled
        // reach keyDown, keyTyped, touchDown and scrolled below.
        InputMultiplexer mux = new InputMultiplexer();
        mux.addProcessor(stage);
        mux.addProcessor(this);
        Gdx.input.setInputProcessor(mux);
        // Focus on the editor sends typed text to it by default; closePicker restores this focus
        // later.
        stage.setKeyboardFocus(editor);

        logToConsole("Внутреннее представление узла " + neuronId + " активно.");
        logToConsole("F1 - сцена/терминал, F5 - выполнить, 'Проверить' - критерии.");
        logToConsole("Ctrl+S/Ctrl+O/Ctrl+N - файл, F3/F4 - пикер, Ctrl+Z/Y - отмена/повтор.");
    }

    // ------------------------------------------------------------------
    // Состояние из глобального контекста
    // ------------------------------------------------------------------
    private void createSceneGlow() {
        // Fills a 64×64 pixmap with a radial falloff: distance d from the centre is normalised so
        // the inscribed circle's edge is 1, and alpha is (1 − d)^1.15 × 255 inside it, 0 outside.
        // A centre pixel gets d ≈ 0.022 and alpha 248; the leftmost pixel of the middle row gets d
        // ≈ 0.984 and alpha 2; corners get 0.
        int s = 64; Pixmap p = new Pixmap(s, s, Pixmap.Format.RGBA8888);
        double c = s / 2.0;
        for (int y = 0; y < s; y++)
            for (int x = 0; x < s; x++) {
                double dx = (x + 0.5 - c) / c, dy = (y + 0.5 - c) / c;
                double d = Math.sqrt(dx * dx + dy * dy);
                int a = d < 1.0 ? (int) (Math.pow(1.0 - d, 1.15) * 255) : 0;
                // RGBA8888 keeps alpha in the low byte, so OR-ing a (0..255) onto 0xFFFFFF00 gives
                // pure white with that alpha.
                p.drawPixel(x, y, 0xFFFFFF00 | a);
            }
        // The pixmap is freed once its pixels are uploaded into the texture; the texture itself is
        // released in dispose().
        sceneGlowTex = new Texture(p); p.dispose(); sceneGlow = new TextureRegion(sceneGlowTex);
    }

    /**
     * Falls back to ACTIVE when there is no model or the node is not in it, so task offers can
     * still be chosen.
     */
    private Neuron.State worldState() {
        NetworkModel m = GameContext.getModel();
        if (m == null) return Neuron.State.ACTIVE;
        Neuron n = m.getNeuron(neuronId);
        return n != null ? n.state : Neuron.State.ACTIVE;
    }

    /**
     * Same fallback pattern with EMPTY; drawScene only compares the result with HUMAN to pick the
     * accent colour.
     */
    private Neuron.Type worldType() {
        NetworkModel m = GameContext.getModel();
        if (m == null) return Neuron.Type.EMPTY;
        Neuron n = m.getNeuron(neuronId);
        return n != null ? n.type : Neuron.Type.EMPTY;
    }

    /**
     * Keeps the task remembered for this node only while an offer with its id is still among the
     * current offers (generated offers are new objects on every call); otherwise takes the first
     * offer and stores it back, so re-entering the node reopens the same task as long as offers
     * stay the same.
     */
    private void resolveTask() {
        offers = mergedOffers();
        Task remembered = GameContext.getActiveTask(neuronId);
        currentTask = null;
        for (Task t : offers) if (remembered != null && t.id.equals(remembered.id)) currentTask = t;
        if (currentTask == null) currentTask = offers.get(0);
        GameContext.setActiveTask(neuronId, currentTask);
    }

    /** Штатные офферы + «биологические» капсульные, генерируемые от состояния. */
    private List<Task> mergedOffers() {
        // Copies the registry's offers into a fresh list, so appending generated tasks leaves the
        // registry's own list untouched.
        List<Task> list = new ArrayList<>(TaskRegistry.offersFor(neuronId, worldState()));
        List<Task> gen = TaskGenerator.offersFor(neuronId, worldState());
        // Generated offers are taken in full only when the registry has none; otherwise only
        // capsule-scope ones are appended. With two registry offers and four generated ones, one
        // of them "capsule", the result holds three tasks, registry offers first.
        if (list.isEmpty()) {
            list.addAll(gen);
        } else {
            for (Task t : gen)
                if ("capsule".equals(t.scope)) list.add(t); // общие «биозадачи» мира, не дубли
        }
        return list;
    }

    /**
     * Capsule tasks are run through a NodeRig simulation instead of the plain interpreter;
     * runCode, checkCode and refreshTaskPanel branch on this.
     */
    private boolean isCapsuleTask() {
        return currentTask != null && "capsule".equals(currentTask.scope);
    }

    /**
     * Every faction other than VECTOR and RESISTANCE gets the default line; each line ends in a
     * blank line that separates it from the brief.
     */
    private String factionLine(Faction f) {
        switch (f) {
            case VECTOR:     return "Источник: заказ Вектора (ИИ)\n\n";
            case RESISTANCE: return "Источник: просьба Сопротивления\n\n";
            default:         return "Источник: программа Автономных\n\n";
        }
    }

    /**
     * Rebuilds the whole task text: title, source, rig duration rounded to whole seconds (capsule
     * tasks only), brief, criteria, a completed marker and the trust summary. Runs at layout
     * creation, on offer switch and after a success.
     */
    private void refreshTaskPanel() {
        StringBuilder sb = new StringBuilder();
        sb.append(currentTask.title).append('\n');
        sb.append(factionLine(currentTask.faction));
        if (isCapsuleTask())
            sb.append("[задача капсулы: цифровой двойник, трасса ")
              .append(String.format(Locale.US, "%.0f", currentTask.rigInit.seconds))
              .append(" c модельного времени]\n\n");
        sb.append(currentTask.brief).append("\n\nКритерии успеха:\n");
        sb.append(currentTask.criteriaText());
        if (GameContext.isTaskCompleted(currentTask.id)) sb.append("\n[задача уже выполнена ранее]");
        sb.append("\nДоверие: ").append(GameContext.trustSummary());
        taskLabel.setText(sb.toString());
    }

    /**
     * Cycles to the next offer with wrap-around: with three offers and the current one at index 2,
     * (2 + 1) % 3 = 0. If the current task is not in the list, indexOf gives −1 and the first
     * offer is chosen.
     */
    private void switchOffer() {
        if (offers == null || offers.isEmpty()) return;
        int idx = offers.indexOf(currentTask);
        currentTask = offers.get((idx + 1) % offers.size());
        GameContext.setActiveTask(neuronId, currentTask);
        // The template replaces the editor text, dropping the current draft; both run results are
        // cleared so a check cannot be judged on the previous task's output.
        editor.setText(currentTask.templateCode);
        lastGraph = null;
        pendingRig = null;
        // Scroll is reset so the new task text is read from the top.
        refreshTaskPanel(); taskScroll.setScrollPercentY(0);
        logToConsole("Оффер сменён: " + currentTask.title + " (" + currentTask.faction.getTitle() + ")");
    }

    /**
     * Writes the task's effect into the node's state in the world model; other effects leave the
     * state unchanged, and a missing model or node makes the call do nothing.
     */
    private void applyEffect(Task t) {
        NetworkModel m = GameContext.getModel(); if (m == null) return;
        Neuron n = m.getNeuron(neuronId); if (n == null) return;
        switch (t.effect) {
            case HEAL: n.state = Neuron.State.ACTIVE; break;
            case HACK: n.state = Neuron.State.HACKED; break;
            case BURN: n.state = Neuron.State.OFFLINE; break;
            default: break;
        }
    }

    // ------------------------------------------------------------------
    // Шрифты и скин
    // ------------------------------------------------------------------
    private BitmapFont createFont(String path, int size) {
        // Generates a TTF font at the given pixel size, limited to the glyphs in
        // GameText.charset(); a missing file or a thrown exception ends in the default bitmap
        // font, so the UI always gets a font.
        try {
            if (Gdx.files.internal(path).exists()) {
                FreeTypeFontGenerator gen = new FreeTypeFontGenerator(Gdx.files.internal(path));
                FreeTypeFontGenerator.FreeTypeFontParameter param = new FreeTypeFontGenerator.FreeTypeFontParameter();
                param.size = size; param.characters = GameText.charset();
                // The generator is disposed right after use; the returned font does not need it.
                BitmapFont f = gen.generateFont(param); gen.dispose(); return f;
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "Не удалось сгенерировать шрифт " + path + ": " + e.getMessage());
        }
        return new BitmapFont();
    }

    /**
     * A 1×1 texture of one colour, which scene2d stretches to fill backgrounds, button states,
     * cursor, selection and scroll bars.
     */
    private TextureRegionDrawable solidDrawable(Color color) {
        Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        p.setColor(color); p.fill();
        Texture t = new Texture(p); p.dispose();
        // Named by its GL handle, unique while it lives, so skin.dispose() frees it too.
        skin.add("solid-" + t.getTextureObjectHandle(), t);
        return new TextureRegionDrawable(new TextureRegion(t));
    }

    private void createSkin() {
        skin = new Skin();
        BitmapFont uiFont = createFont("fonts/OpenSans.ttf", 16);
        // Falls back to the UI font file when the mono file is absent, so the editor and console
        // still get a generated font instead of the default one.
        BitmapFont monoFont = Gdx.files.internal("fonts/UbuntuMono[wght].ttf").exists()
                ? createFont("fonts/UbuntuMono[wght].ttf", 16) : createFont("fonts/OpenSans.ttf", 16);

        TextureRegionDrawable btnUp = solidDrawable(new Color(0.20f, 0.35f, 0.50f, 0.9f));
        TextureRegionDrawable btnOver = solidDrawable(new Color(0.28f, 0.45f, 0.62f, 0.95f));
        TextureRegionDrawable btnDown = solidDrawable(new Color(0.15f, 0.26f, 0.38f, 0.95f));
        TextureRegionDrawable fieldBg = solidDrawable(new Color(0.05f, 0.07f, 0.12f, 1f));
        TextureRegionDrawable cardBg = solidDrawable(new Color(0.04f, 0.06f, 0.10f, 0.62f));
        TextureRegionDrawable cursorDr = solidDrawable(new Color(0.9f, 0.9f, 1.0f, 1f));
        TextureRegionDrawable selectDr = solidDrawable(new Color(0.2f, 0.4f, 0.7f, 0.5f));

        // These names are looked up later: the editor takes "mono-font" and the graph card
        // "default-font".
        skin.add("default-font", uiFont); skin.add("mono-font", monoFont);

        // "default" styles serve constructors given no style name (task label, buttons); "dim",
        // "console", "field" and "card" are requested by name.
        Label.LabelStyle ls = new Label.LabelStyle(); ls.font = uiFont; ls.fontColor = Color.WHITE;
        skin.add("default", ls);
        Label.LabelStyle lsDim = new Label.LabelStyle(); lsDim.font = uiFont; lsDim.fontColor = new Color(0.70f, 0.78f, 0.86f, 1f);
        skin.add("dim", lsDim);
        Label.LabelStyle lc = new Label.LabelStyle(); lc.font = monoFont; lc.fontColor = new Color(0.75f, 1.0f, 0.85f, 1f);
        skin.add("console", lc);

        TextButton.TextButtonStyle tbs = new TextButton.TextButtonStyle();
        tbs.up = btnUp; tbs.over = btnOver; tbs.down = btnDown; tbs.font = uiFont; tbs.fontColor = Color.WHITE;
        skin.add("default", tbs);

        TextField.TextFieldStyle tfs = new TextField.TextFieldStyle();
        tfs.font = uiFont; tfs.fontColor = Color.WHITE; tfs.cursor = cursorDr; tfs.selection = selectDr; tfs.background = fieldBg;
        skin.add("field", tfs);

        ScrollPane.ScrollPaneStyle sps = new ScrollPane.ScrollPaneStyle();
        sps.vScroll = solidDrawable(new Color(0.06f, 0.08f, 0.12f, 0.8f));
        sps.vScrollKnob = solidDrawable(new Color(0.35f, 0.48f, 0.65f, 0.9f));
        skin.add("default", sps);

        // The "card" style adds a translucent background; all three text panels use it.
        ScrollPane.ScrollPaneStyle spsCard = new ScrollPane.ScrollPaneStyle();
        spsCard.background = cardBg;
        spsCard.vScroll = solidDrawable(new Color(0.06f, 0.08f, 0.12f, 0.8f));
        spsCard.vScrollKnob = solidDrawable(new Color(0.35f, 0.48f, 0.65f, 0.9f));
        skin.add("card", spsCard);
    }

    private void buildLayout() {
        // Hint text is filled in per mode by layoutPanels.
        hintLabel = new Label("", skin, "dim");

        capsuleLabel = new Label("", skin, "dim"); capsuleLabel.setWrap(true);
        capsuleScroll = new ScrollPane(capsuleLabel, skin, "card");
        // Horizontal scrolling is off, so the wrapped label must be given the pane's width, which
        // fitLabelToPane does.
        capsuleScroll.setFadeScrollBars(false); capsuleScroll.setScrollingDisabled(true, false);
        // The label must exist before this refresh, which writes into it; the same holds for
        // refreshTaskPanel below.
        refreshCapsulePanel();

        taskLabel = new Label("", skin); taskLabel.setWrap(true);
        taskScroll = new ScrollPane(taskLabel, skin, "card");
        taskScroll.setFadeScrollBars(false); taskScroll.setScrollingDisabled(true, false);
        refreshTaskPanel();

        editor = new CodeEditor(skin.getFont("mono-font"));
        // черновик узла держим в глобальном контексте
        String saved = GameContext.getNodeCode(neuronId);
        // A draft saved in GameContext wins; the task template is used only when the node has
        // none.
        editor.setText(saved != null ? saved : currentTask.templateCode);

        consoleLabel = new Label("", skin, "console"); consoleLabel.setWrap(true);
        consoleScroll = new ScrollPane(consoleLabel, skin, "card");
        consoleScroll.setFadeScrollBars(false); consoleScroll.setScrollingDisabled(true, false);

        TextButton runBtn = new TextButton("Выполнить", skin);
        // The buttons call the same methods as the keys: run is F5, mode is F1, save is Ctrl+S or
        // F4, open is Ctrl+O or F3, back is Escape; switching offers has no key.
        runBtn.addListener(new ClickListener() { @Override public void clicked(InputEvent e, float x, float y) { runCode(); } });

        TextButton checkBtn = new TextButton("Проверить", skin);
        checkBtn.addListener(new ClickListener() { @Override public void clicked(InputEvent e, float x, float y) { checkCode(); } });

        TextButton switchBtn = new TextButton("Сменить оффер", skin);
        switchBtn.addListener(new ClickListener() { @Override public void clicked(InputEvent e, float x, float y) { switchOffer(); } });

        TextButton modeBtn = new TextButton("Сцена/Терминал", skin);
        modeBtn.addListener(new ClickListener() { @Override public void clicked(InputEvent e, float x, float y) { toggleMode(); } });

        TextButton saveBtn = new TextButton("Сохранить", skin);
        saveBtn.addListener(new ClickListener() { @Override public void clicked(InputEvent e, float x, float y) { openPicker(true); } });

        TextButton openBtn = new TextButton("Открыть", skin);
        openBtn.addListener(new ClickListener() { @Override public void clicked(InputEvent e, float x, float y) { openPicker(false); } });

        TextButton backBtn = new TextButton("К сети", skin);
        backBtn.addListener(new ClickListener() { @Override public void clicked(InputEvent e, float x, float y) { GameContext.showNetwork(); } });

        // Buttons keep fixed sizes and line up from the left; layoutPanels only moves and sizes
        // the table as a whole.
        btnTable = new Table(); btnTable.left();
        btnTable.add(runBtn).width(110).height(34).padRight(4);
        btnTable.add(checkBtn).width(110).height(34).padRight(4);
        btnTable.add(switchBtn).width(130).height(34).padRight(4);
        btnTable.add(modeBtn).width(140).height(34).padRight(4);
        btnTable.add(saveBtn).width(110).height(34).padRight(4);
        btnTable.add(openBtn).width(100).height(34).padRight(4);
        btnTable.add(backBtn).width(90).height(34);

        // Actors are drawn in the order added, and later ones lie on top and receive hits first; a
        // picker added later sits above all of them.
        stage.addActor(capsuleScroll); stage.addActor(taskScroll);
        stage.addActor(editor); stage.addActor(consoleScroll);
        stage.addActor(btnTable); stage.addActor(hintLabel);
    }

    /**
     * Flips the mode and relays out at once; drawScene picks up the new mode on the next frame.
     */
    private void toggleMode() { terminalFocus = !terminalFocus; layoutPanels(); }

    // ------------------------------------------------------------------
    // Компоновка панелей
    // ------------------------------------------------------------------
    private void layoutPanels() {
        // Zero size occurs before the viewport has been updated; returning keeps panels from
        // getting bounds based on a 0×0 stage.
        float w = stage.getWidth(), h = stage.getHeight();
        if (w <= 0 || h <= 0) return;
        float pad = 12;

        if (!terminalFocus) {
            // режим сцены
            hintLabel.setText("F1 - сцена/терминал · F5 - выполнить · колесо - прокрутка карт");
            hintLabel.setPosition(pad, h - 26);
            // Scene mode uses fixed cards at the top corners; at 1280×720 the task card spans y
            // 308..688 on the left and the capsule card x 888..1268, y 408..708 on the right.
            taskScroll.setBounds(pad, h - 412, 420, 380);
            capsuleScroll.setBounds(w - 380 - pad, h - 312, 380, 300);
            // код + консоль: правый нижний угол
            float dockW = Math.min(680, w - 24), dockX = w - dockW - pad;
            float consoleH = 130, btnH = 38;
            float editorH = Math.max(180, h * 0.40f);
            consoleScroll.setBounds(dockX, pad, dockW, consoleH);
            btnTable.setBounds(dockX, pad + consoleH + 4, dockW, btnH);
            editor.setBounds(dockX, pad + consoleH + btnH + 8, dockW, editorH);
        } else {
            // режим терминала: сцена на дальнем плане, плотная IDE-компоновка
            hintLabel.setText("F1 - сцена/терминал · F5 - выполнить · Ctrl+Z/Y - отмена/повтор");
            hintLabel.setPosition(pad, h - 26);
            // At 1280×720: leftW = min(470, 460.8) = 460.8, contentTop = 668, dockTop = 12 + 40 +
            // 12 + 170 + 12 = 246. The editor fills x 484.8..1268, y 246..668, the console y
            // 64..234 and the buttons y 12..52; the left column holds the capsule at y 408..668
            // and the task at 246..396.
            float topBarH = 40;
            float bottomH = 170, dockBtnH = 40;
            float leftW = Math.min(470, w * 0.36f);
            float capsuleH = 260;
            float contentTop = h - topBarH - pad;
            float dockBottom = pad, dockTop = dockBottom + dockBtnH + pad + bottomH + pad;
            float areaLeft = pad + leftW + pad, areaRight = w - pad;
            // Math.max(0, …) keeps widths and heights non-negative on windows too small for this
            // layout.
            float areaW = Math.max(0, areaRight - areaLeft);
            float stackH = Math.max(0, contentTop - dockTop);
            capsuleScroll.setBounds(pad, contentTop - capsuleH, leftW, capsuleH);
            taskScroll.setBounds(pad, dockTop, leftW, Math.max(0, contentTop - capsuleH - pad - dockTop));
            editor.setBounds(areaLeft, dockTop, areaW, stackH);
            consoleScroll.setBounds(areaLeft, dockBottom + dockBtnH + pad, areaW, bottomH);
            btnTable.setBounds(areaLeft, dockBottom, areaW, dockBtnH);
        }

        // ширина текстового блока должна следовать за панелью
        fitLabelToPane(capsuleLabel, capsuleScroll);
        fitLabelToPane(taskLabel, taskScroll);
        fitLabelToPane(consoleLabel, consoleScroll);
    }

    /**
     * Reads the capsule state on every call; render calls it on a 0.25 s timer, so the numbers
     * stay current. Each fraction is shown ×100 and rounded, for example 0.456 becomes 46%.
     */
    private void refreshCapsulePanel() {
        CapsuleState cs = GameContext.getCapsule(neuronId);
        StringBuilder sb = new StringBuilder();
        sb.append("КАПСУЛА УЗЛА ").append(neuronId).append("\n\nМодули:\n");
        for (String m : cs.modules) sb.append("  • ").append(m).append('\n');
        sb.append('\n').append(String.format(Locale.US,
                "сытость %.0f%%   голод %.0f%%\nкислород %.0f%%   отходы %.0f%%\nстресс %.0f%%   корпус %.0f%%\nэнергия %.0f%%   co2 %.0f%%",
                cs.satiation() * 100, cs.hunger * 100, cs.oxygen * 100, cs.waste * 100,
                cs.stress * 100, cs.hull * 100, cs.power * 100, cs.co2 * 100));
        // признак того, что у узла есть принятая схема
        if (GameContext.getNodeRig(neuronId) != null) {
            sb.append("\n\n[схема принята в эксплуатацию]");
        }
        capsuleLabel.setText(sb.toString());
    }

    // ------------------------------------------------------------------
    // Универсальный файл-пикер
    // ------------------------------------------------------------------
    private void openPicker(boolean save) {
        // Only one dialog at a time: a second request while one is open does nothing.
        if (picker != null) return;
        picker = new FilePicker(skin, save, new FilePicker.Callback() {
            @Override public void onFile(FileHandle file, String name, boolean saving) {
                try {
                    if (saving) {
                        // Saving overwrites the file (append false) in UTF-8; loading also stores
                        // the loaded text as the node's draft in GameContext right away.
                        file.writeString(editor.getText(), false, "UTF-8");
                        logToConsole("Сохранено: " + file.path());
                    } else {
                        editor.setText(file.readString("UTF-8"));
                        GameContext.setNodeCode(neuronId, editor.getText());
                        logToConsole("Загружено: " + file.path());
                    }
                } catch (Exception e) { logToConsole("[ошибка файла] " + e.getMessage()); }
                closePicker();
            }
            @Override public void onCancel() { closePicker(); }
        });
        stage.addActor(picker);
        // In save mode focus moves to the name field so typing names the file; open mode leaves
        // focus as it is.
        if (save && picker.getNameField() != null) stage.setKeyboardFocus(picker.getNameField());
    }

    private void closePicker() {
        // Keyboard focus goes back to the editor once the dialog is removed.
        if (picker != null) { picker.remove(); picker = null; stage.setKeyboardFocus(editor); }
    }

    private boolean pickerOpen() { return picker != null; }

    // ------------------------------------------------------------------
    // Компиляция, проверка, применение
    // ------------------------------------------------------------------
    private void runCode() {
        // Capsule tasks take a separate path that builds a rig instead of leaving a graph result.
        if (isCapsuleTask()) { runCapsule(); return; }
        logToConsole("=== Запуск ===");
        // Results are cleared up front, so a failed run leaves lastGraph null and checkCode will
        // not judge stale output.
        lastGraph = null; lastConsole = new ArrayList<>();
        SemanticGraph graph = new SemanticGraph();
        // Seed and player code share one interpreter and one graph, so the player's program starts
        // from the node's seeded state, and seed output comes first in lastConsole.
        Interpreter interpreter = new Interpreter(graph);
        try {
            // нельзя «сочинить» решение пустой программой: узел стартует со своим состоянием
            if (currentTask != null && !currentTask.seedCode.isEmpty()) {
                logToConsole("-- исходное состояние узла --");
                List<String> seedLines = interpreter.run(parse(currentTask.seedCode));
                for (String l : seedLines) logToConsole(l);
                lastConsole.addAll(seedLines);
                logToConsole("-- ваша программа --");
            }
            Ast.Program program = parse(editor.getText());
            List<String> lines = interpreter.run(program);
            for (String l : lines) logToConsole(l);
            lastConsole.addAll(lines);
            // Statistics and the graph are recorded only after the whole run succeeds; a
            // HeraclitException skips all of this and counts a parse error instead.
            GameContext.bumpRun(program.statements.size());
            GameContext.bumpQueries(interpreter.queryCount);
            // The graph is kept for checks, stored for the node in GameContext and rebuilt into
            // the graph card view.
            lastGraph = graph;
            GameContext.putNodeGraph(neuronId, graph);
            graphView.rebuild(graph);
            logToConsole("=== Готово ===");
        } catch (HeraclitException e) {
            GameContext.bumpParseError();
            logToConsole("[ошибка] " + e.getMessage());
        }
    }

    private void runCapsule() {
        logToConsole("=== Капсула: загрузка контроллера ===");
        // A failed run leaves no rig, so checkCode does not judge the previous controller.
        pendingRig = null;
        try {
            // The seed is optional: null when the task has none, and loadProgram receives that
            // null.
            Ast.Program seed = (currentTask.seedCode != null && !currentTask.seedCode.isEmpty())
                    ? parse(currentTask.seedCode) : null;
            Ast.Program prog = parse(editor.getText());
            SemanticGraph viz = new SemanticGraph();
            // Preview run on its own graph and interpreter only feeds the graph card; any
            // exception there is swallowed so a preview failure does not stop the controller from
            // loading. Parse errors of the program were already thrown above.
            try { new Interpreter(viz).run(prog); graphView.rebuild(viz); } catch (Exception ignored) {}

            NodeRig rig = new NodeRig();
            rig.loadProgram(seed, prog);
            // The rig starts from the task's initial conditions; pendingRig is assigned only after
            // load and reset both succeed.
            rig.reset(currentTask.rigInit);
            pendingRig = rig;
            GameContext.bumpRun(prog.statements.size());
            logToConsole("Контроллер принят. 'Проверить' прогонит трассу "
                    + String.format(Locale.US, "%.0f", currentTask.rigInit.seconds)
                    + " c модельного времени (мгновенно, без спешки).");
        } catch (HeraclitException e) {
            GameContext.bumpParseError();
            logToConsole("[ошибка] " + e.getMessage());
        }
    }

    /**
     * Runs checks on the current result, running the code first if there is none; rewards and
     * world effects are applied only on the first full pass of a task id.
     */
    private void checkCode() {
        if (currentTask == null) { logToConsole("Нет активной задачи."); return; }
        boolean capsule = isCapsuleTask();
        Trace trace = null;
        if (capsule) {
            // The second test catches a run that failed, whose error is already in the console.
            if (pendingRig == null) runCode();
            if (pendingRig == null) return;
            // The whole trace is simulated in one call, stored in GameContext and summarised
            // before the checks loop starts.
            trace = pendingRig.runTrace();
            GameContext.setLastTrace(trace);
            logTraceSummary(trace);
        } else {
            if (lastGraph == null) runCode();
            if (lastGraph == null) return;
        }
        logToConsole("=== Проверка: " + currentTask.title + " ===");
        boolean allPassed = true;
        // Every check runs, without stopping at the first failure, so all failed criteria are
        // reported; a null result means pass, a string is the failure text.
        for (Check c : currentTask.checks) {
            String err = c.verify(lastGraph, lastConsole);
            if (err == null) logToConsole("[OK] " + c.describe());
            else { logToConsole("[ПРОВАЛ] " + err); allPassed = false; }
        }
        // The argument is true when at least one check failed.
        GameContext.bumpCheck(!allPassed);
        if (!allPassed) { logToConsole("=== Задача не выполнена ==="); return; }

        // Награда только за первое выполнение: повторные запуски
        // не начисляют доверие и капитал.
        if (GameContext.isTaskCompleted(currentTask.id)) {
            logToConsole("=== Задача уже была выполнена ранее ===");
            return;
        }
        GameContext.markTaskCompleted(currentTask.id);
        GameContext.addTrust(currentTask.faction, currentTask.trustDelta);
        // валюта мира (вкусовые числа баланса)
        int rewardCr = 10 + (int) (currentTask.trustDelta * 50);
        // With trustDelta 0.5 the reward is 10 + 25 = 35 credits; the cast truncates, so 0.03
        // gives 10 + (int) 1.5 = 11.
        GameContext.addCredits(rewardCr);
        GameContext.addNeurotrophin(8.0);
        logToConsole("Награда: +" + rewardCr + " кредитов, +8 нейротрофина");
        logToConsole("Доверие фракции '" + currentTask.faction.getTitle()
                + "' +" + currentTask.trustDelta);
        // The world effect is applied only after trust and currency have been granted.
        applyEffect(currentTask);
        GameContext.bumpTask(currentTask.faction);
        GameContext.bumpEffect(currentTask.effect);

        // The accepted rig is stored for the node, and refreshCapsulePanel then shows the
        // accepted-scheme line.
        if (capsule && pendingRig != null) {
            GameContext.setNodeRig(neuronId, pendingRig);
            logToConsole("=== Схема принята в эксплуатацию: капсула узла живёт под этим контроллером. ===");
        }
        // Progress is persisted after all reward, effect and rig changes are made.
        GameContext.persistProgress();
        logToConsole("=== Успех! Эффект применён к узлу в мире. ===");
        logToConsole("Доверие: " + GameContext.trustSummary());
        refreshTaskPanel();
        refreshCapsulePanel();
    }

    /** Сводка трассы в консоль. */
    private void logTraceSummary(Trace tr) {
        // One line per series present in the trace; keys without a series are skipped.
        logToConsole("-- сводка трассы (модельное время) --");
        for (String k : new String[]{"oxy", "co2", "waste", "stress", "awake", "hull", "power"}) {
            if (tr.series(k) != null)
                logToConsole(String.format(Locale.US,
                        "  %s: min %.2f / max %.2f / финал %.2f",
                        k, tr.min(k), tr.max(k), tr.last(k)));
        }
        // Event counts use the thresholds passed here; the power peak is printed again next to
        // them.
        logToConsole("  импульсов уборки: " + tr.events("act_cleaner", 0.35)
                + ", включений ремонтника: " + tr.events("act_repairbot", 0.3)
                + ", пик потребления: " + String.format(Locale.US, "%.2f", tr.max("power")));
    }

    /**
     * Lexer output goes straight to the parser; callers wrap this in catch blocks for
     * HeraclitException.
     */
    private Ast.Program parse(String source) {
        List<Token> tokens = new Lexer(source).tokenize();
        return new Parser(tokens).parseProgram();
    }

    /**
     * layout() first updates the pane's content height, so scrolling to 1 really reaches the new
     * last line.
     */
    private void logToConsole(String text) {
        consoleText.append(text).append('\n');
        consoleLabel.setText(consoleText.toString());
        consoleScroll.layout();
        consoleScroll.setScrollPercentY(1f);
    }

    // ------------------------------------------------------------------
    // Рендер
    // ------------------------------------------------------------------

    @Override
    public void render(float delta) {
        // Clears to near black every frame before anything is drawn.
        Gdx.gl.glClearColor(0.010f, 0.014f, 0.028f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        sceneTime += delta;
        drawScene();

        // With a 0.25 s period the capsule panel refreshes four times a second.
        capsuleTimer -= delta;
        if (capsuleTimer <= 0) { capsuleTimer = 0.25; refreshCapsulePanel(); }

        // Scene, then graph card, then stage last, so the UI panels are drawn over both.
        if (showGraph) drawGraphCard();

        stage.act(delta);
        stage.draw();
    }

    /** Карта отдельной карточкой: и в логике сцены, и в терминале (F2 разворачивает). */
    private void drawGraphCard() {
        // Collapsed card is 420×380 at (20, 20), measured from the bottom left; expanded is 80% ×
        // 75% of the window, centred, so at 1280×720 it is 1024×540 at (128, 90). touchDown
        // repeats this geometry and must stay in step with it.
        float w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        float cw, chh, cx, cy;
        if (graphExpanded) { cw = w * 0.8f; chh = h * 0.75f; cx = (w - cw) / 2; cy = (h - chh) / 2; }
        else { cw = 420; chh = 380; cx = 20; cy = 20; }
        // The camera is reset to window pixels each frame, so a resize needs no extra handling
        // here.
        sceneCam.setToOrtho(false, w, h); sceneCam.update();
        sceneBatch.setProjectionMatrix(sceneCam.combined);
        graphSr.setProjectionMatrix(sceneCam.combined);
        // The last argument draws the collapsed card at 0.85 and the expanded one at 1.
        graphView.render(sceneBatch, sceneGlow, graphSr, skin.getFont("default-font"),
                cx, cy, cw, chh, (float) sceneTime, graphExpanded ? 1f : 0.85f);
    }

    private void drawScene() {
        float w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        sceneCam.setToOrtho(false, w, h); sceneCam.update();
        sceneBatch.setProjectionMatrix(sceneCam.combined);

        CapsuleState cs = GameContext.getCapsule(neuronId);
        // масштаб сцены от меньшей стороны экрана
        float scale = Math.min(w, h) / 1100.0f;
        // Scene mode moves the scene left to 40% of the width to leave the right side to the code
        // dock; terminal mode centres it and dims it to 35%.
        float cx = terminalFocus ? w * 0.50f : w * 0.40f;
        float cy = terminalFocus ? h * 0.55f : h * 0.52f;
        // в режиме терминала сцена приглушается
        float dim = terminalFocus ? 0.35f : 1.0f;
        Color accent = worldType() == Neuron.Type.HUMAN
                ? new Color(0.35f, 0.75f, 1.00f, 1f)
                : new Color(0.55f, 0.45f, 0.95f, 1f);

        sceneBatch.begin();
        scene.render(sceneBatch, sceneGlow, cx, cy, scale, (float) sceneTime, cs, worldType(), accent, dim);
        sceneBatch.end();
        // The batch colour is reset to white so later users of the same batch start untinted,
        // whatever the scene left set.
        sceneBatch.setColor(1f, 1f, 1f, 1f);
    }

    private void fitLabelToPane(Label label, ScrollPane pane) {
        // The label is made 24 px narrower than its pane, so a 420 px pane gives 396; only changes
        // over 1 px invalidate, which avoids a relayout on every call.
        float wantW = pane.getWidth() - 24;
        if (wantW > 0 && Math.abs(label.getWidth() - wantW) > 1f) {
            label.setWidth(wantW); label.invalidateHierarchy();
        }
    }

    // ------------------------------------------------------------------
    // InputProcessor
    // ------------------------------------------------------------------
    @Override
    public boolean keyDown(int keycode) {
        // While the dialog is open only Escape is handled here; every other key returns false.
        if (pickerOpen()) {
            if (keycode == Input.Keys.ESCAPE) { closePicker(); return true; }
            return false; // всё уходит в диалог файлов
        }
        // Either Control key counts.
        boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
        if (ctrl && keycode == Input.Keys.S) { openPicker(true); return true; }
        if (ctrl && keycode == Input.Keys.O) { openPicker(false); return true; }
        // Ctrl+N clears only the editor; the stored draft changes when hide saves the editor text.
        if (ctrl && keycode == Input.Keys.N) { editor.setText(""); logToConsole("Новый буфер программы."); return true; }

        if (keycode == Input.Keys.F1) { toggleMode(); return true; }
        // F2 toggles the card size only while the graph is shown.
        if (keycode == Input.Keys.F2) { if (showGraph) graphExpanded = !graphExpanded; return true; }
        if (keycode == Input.Keys.F3) { openPicker(false); return true; }
        if (keycode == Input.Keys.F4) { openPicker(true); return true; }
        if (keycode == Input.Keys.F5) { runCode(); return true; }
        // Without a picker, Escape leaves for the network view; hide then saves the draft.
        if (keycode == Input.Keys.ESCAPE) { GameContext.showNetwork(); return true; }

        // Keys not handled above go to the editor, whose result decides whether the key is
        // consumed.
        return editor.externalKeyDown(keycode);
    }

    @Override public boolean keyUp(int keycode) { return false; }

    @Override
    public boolean keyTyped(char character) {
        // Typed characters are withheld from the editor while the dialog is open.
        if (pickerOpen()) return false;
        return editor.externalKeyTyped(character);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // клик по карте: разворот
        if (showGraph && button == Input.Buttons.LEFT) {
            // Same geometry as drawGraphCard, but screen y grows downward, so the card's bottom cy
            // turns into its top gy = h − cy − chh. At height 720 the collapsed card gives gy =
            // 320, so left clicks at x 20..440 and y 320..700 toggle it.
            float h = Gdx.graphics.getHeight(), w = Gdx.graphics.getWidth();
            float cw = graphExpanded ? w * 0.8f : 420, chh = graphExpanded ? h * 0.75f : 380;
            float cx = graphExpanded ? (w - cw) / 2 : 20, cy = graphExpanded ? (h - chh) / 2 : 20;
            float gy = h - cy - chh;
            if (screenX >= cx && screenX <= cx + cw && screenY >= gy && screenY <= gy + chh) {
                graphExpanded = !graphExpanded; return true;
            }
        }
        // Other buttons and clicks outside the card are left unhandled.
        return false;
    }
    @Override public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }
    @Override public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }
    @Override public boolean touchCancelled(int screenX, int screenY, int pointer, int button) { return false; }
    /**
     * Wheel events go to whichever of the three text panes is under the cursor; the editor is not
     * in the list.
     */
    @Override public boolean scrolled(float amountX, float amountY) {
        // прокручивает карточку под курсором
        return UiUtil.hoverScroll(stage, amountY, capsuleScroll, taskScroll, consoleScroll);
    }
    @Override public boolean mouseMoved(int screenX, int screenY) { return false; }

    /**
     * The viewport is updated with its camera centred, then panels are relaid out, since their
     * sizes are in pixels.
     */
    @Override
    public void resize(int width, int height) { stage.getViewport().update(width, height, true); layoutPanels(); }

    @Override public void pause() {}
    @Override public void resume() {}
    /**
     * Leaving the screen saves the draft, stops input from reaching this screen and closes the
     * editor's popup.
     */
    @Override public void hide() {
        // сохраняем черновик узла в контексте игры
        GameContext.setNodeCode(neuronId, editor.getText());
        Gdx.input.setInputProcessor(null); editor.closePopup();
    }

    @Override
    public void dispose() {
        sceneBatch.dispose(); sceneGlowTex.dispose();
        stage.dispose(); skin.dispose(); graphSr.dispose();
    }
}
