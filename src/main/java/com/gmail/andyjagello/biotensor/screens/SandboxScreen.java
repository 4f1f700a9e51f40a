/*
 * An interactive editor for a small neural graph held in a SandboxWorld: the user places, links,
 * moves and deletes nodes on a pannable, zoomable canvas, then trains the graph against a chosen
 * function and checks it against sandbox tasks. Input goes through an InputMultiplexer, so the
 * scene2d stage handles toolbar, windows and file picker first, and the screen's own
 * InputProcessor methods get the canvas clicks, drags, scrolls and hotkeys. Selection and mode
 * state (selected, selectedLink, linkFrom, mode) is shared by the input handlers, the editor
 * windows and render, which redraws links, glows and the error curve every frame. show must run
 * before any other method, because it creates the cameras, renderers, skin and UI widgets that
 * everything else uses.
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
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gmail.andyjagello.biotensor.GameContext;
import com.gmail.andyjagello.biotensor.GameText;
import com.gmail.andyjagello.biotensor.sim.SandboxTrainer;
import com.gmail.andyjagello.biotensor.sim.SandboxWorld;
import com.gmail.andyjagello.biotensor.tasks.Check;
import com.gmail.andyjagello.biotensor.tasks.Checks;
import com.gmail.andyjagello.biotensor.tasks.Task;
import com.gmail.andyjagello.biotensor.tasks.TaskRegistry;
import com.gmail.andyjagello.biotensor.ui.CodeEditor;
import com.gmail.andyjagello.biotensor.ui.FilePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Acts as both the libGDX Screen and the canvas InputProcessor; the same instance is added to the
 * multiplexer behind the stage in show.
 */
public class SandboxScreen implements Screen, InputProcessor {
    /**
     * The numeric mode values double as indices into MODE_ITEMS, because the mode box listener
     * assigns its selected index straight to mode.
     */
    private static final int MODE_MOVE = 0;
    private static final int MODE_ADD = 1;
    private static final int MODE_LINK = 2;
    private static final int MODE_DEL = 3;
    private static final String[] MODE_ITEMS = {"MOVE", "ADD", "LINK", "DEL"};
    /**
     * Role strings stored in Node.role and compared with equals in roleColor and cycleRole;
     * anything outside this set is drawn with the hidden-node colour.
     */
    private static final String[] ROLE_ITEMS = {"HID", "IN", "OUT", "BIAS"};

    /**
     * Width of the right-hand column that holds the error curve card and the console; render never
     * lets that column start left of x = 840.
     */
    private static final float RIGHT_W = 560f;
    private static final float CURVE_H = 240f;
    /**
     * The camera is centred on world x = 280, so world x = 0 appears 280 pixels left of screen
     * centre, which leaves room for the right-hand column.
     */
    private static final float CANVAS_OFFSET = 280f;
    /**
     * Offset and radius of the self-loop circle drawn for a link from a node to itself; linkAt
     * uses the same offsets for hit-testing, so changing them here moves both the drawing and the
     * click target.
     */
    private static final float SELF_LOOP_DX = 44f;
    private static final float SELF_LOOP_DY = 44f;
    private static final float SELF_LOOP_R = 26f;

    private Stage stage;
    private Skin skin;
    private OrthographicCamera cam;
    private OrthographicCamera uiCam;
    private SpriteBatch batch;
    private ShapeRenderer sr;
    private Texture glowTex;
    private TextureRegion glow;

    /**
     * The one graph this screen edits; render, training, the code window and the file picker all
     * read and replace its nodes and links.
     */
    private final SandboxWorld world = new SandboxWorld();
    private int mode = MODE_MOVE;
    /**
     * At most one of selected and selectedLink is set by a canvas click; weight buttons act on
     * selectedLink and role controls act on selected.
     */
    private SandboxWorld.Node selected = null;
    private SandboxWorld.Link selectedLink = null;
    /**
     * First endpoint chosen in LINK mode; the next node click completes the link and clears it.
     */
    private SandboxWorld.Node linkFrom = null;
    /**
     * Counter for generated "h" node names; it only grows until the world is cleared or reseeded.
     */
    private int nameCounter = 1;
    private double worldTime = 0;

    private Label consoleLabel;
    private ScrollPane consoleScroll;
    private SelectBox<String> fnBox, taskBox, roleBox, modeBox;
    /**
     * Guard flags that suppress the select boxes' change listeners while the code sets their value
     * itself.
     */
    private boolean syncingRole = false, syncingMode = false;

    private FilePicker picker;

    private Task currentTask = null;
    private final List<Task> sandboxTasks = new ArrayList<Task>();

    private boolean demo = false;
    /**
     * Countdown to the next demo step, in seconds; demoRow is the dataset row last fed to the
     * world.
     */
    private double demoT = 0;
    private int demoRow = 0;
    private double[] demoInputs = new double[0];

    /**
     * Copy of the error curve from the last successful training run, drawn by drawCurveCard; it
     * stays empty until train succeeds, which keeps the card hidden.
     */
    private final List<Double> lastCurve = new ArrayList<Double>();
    private String lastFn = "";
    private double lastAcc = 0;
    private boolean showCurve = true;

    private boolean panning = false;
    private float lastPanX, lastPanY;

    /**
     * Last console size applied in render; the -1 values force the first frame to size the
     * console.
     */
    private float lastConsoleW = -1, lastConsoleH = -1;
    /**
     * Time and target key of the previous canvas click, used by isDoubleClick.
     */
    private long lastClickMs = 0;
    private String lastClickKey = null;

    private Window codeWindow, editWindow;
    private TextButton demoBtn;
    private CodeEditor codeEditor;
    private TextField ef1, ef2, ef3;
    private SelectBox<String> eRole;
    /**
     * Whether the current edit window belongs to a node or to a link.
     */
    private boolean editIsNode;

    @Override
    public void show() {
        // Two cameras: cam follows the canvas pan and zoom, while uiCam maps straight to screen
        // pixels for the curve card.
        cam = new OrthographicCamera();
        uiCam = new OrthographicCamera();
        batch = new SpriteBatch();
        // Additive blending (source alpha, one), so overlapping glow sprites brighten each other
        // instead of covering each other.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        sr = new ShapeRenderer();
        createGlow();

        stage = new Stage(new ScreenViewport());
        createSkin();
        // The skin must exist before buildUi, since every widget there is built from its styles.
        buildUi();

        // The world is seeded before the first frame so the screen opens with a two-input,
        // one-output graph and a bias.
        seedDefault();
        resetCamera();

        InputMultiplexer mx = new InputMultiplexer();
        // The stage goes first, so widgets and windows consume their own clicks and keys before
        // the canvas handlers see them.
        mx.addProcessor(stage);
        mx.addProcessor(this);
        Gdx.input.setInputProcessor(mx);

        log("Песочница: режимы и роль - в списках сверху.");
        log("Двойной клик по нейрону или связи - редактировать имя/роль/вес.");
        log("Кнопка Код (или клавиша H) - код мира на Гераклите. Пан ПКМ, зум колесо, R - центр.");
    }

    /**
     * Puts the camera back to the default view (R key): fills the window, centres on
     * CANVAS_OFFSET, zoom 1.
     */
    private void resetCamera() {
        cam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        cam.position.set(CANVAS_OFFSET, 0, 0);
        cam.zoom = 1f;
        cam.update();
    }

    /**
     * Default graph: in1 and in2 feed out1 with weight 0.4 each, and the bias node feeds it with
     * -0.2; nameCounter is reset so new hidden nodes start again at h1.
     */
    private void seedDefault() {
        world.addNode("in1", "IN", -320, 70);
        world.addNode("in2", "IN", -320, -70);
        world.addNode("bias", "BIAS", -320, -210);
        world.addNode("out1", "OUT", 320, 0);
        world.addLink("in1", "out1", 0.4);
        world.addLink("in2", "out1", 0.4);
        world.addLink("bias", "out1", -0.2);
        nameCounter = 1;
    }

    /**
     * Builds a 64x64 white texture whose alpha falls from the centre to the edge and is reused for
     * every glow, halo and demo pulse.
     */
    private void createGlow() {
        int size = 64;
        Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        double c = size / 2.0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Pixel centres are mapped to [-1, 1] around the middle, so d is the normalised
                // distance from the centre.
                double dx = (x + 0.5 - c) / c;
                double dy = (y + 0.5 - c) / c;
                double d = Math.sqrt(dx * dx + dy * dy);
                // Alpha is 255·(1 − d)^1.6 inside the unit circle and 0 outside; for example d =
                // 0.5 gives 0.5^1.6 ≈ 0.33, so alpha 84.
                int a = d < 1 ? (int) (Math.pow(1.0 - d, 1.6) * 255) : 0;
                // In RGBA8888 the low byte is alpha, so OR-ing it into 0xFFFFFF00 gives white with
                // that alpha.
                p.drawPixel(x, y, 0xFFFFFF00 | a);
            }
        }
        // The texture keeps its own copy of the pixels, so the pixmap can be disposed right away.
        glowTex = new Texture(p);
        p.dispose();
        glow = new TextureRegion(glowTex);
    }

    /**
     * Generates a font at the given size from a TrueType asset, limited to the characters in
     * GameText.charset; when the file is missing or generation throws, it falls back to libGDX's
     * built-in BitmapFont.
     */
    private BitmapFont createFont(String path, int size) {
        try {
            if (Gdx.files.internal(path).exists()) {
                FreeTypeFontGenerator g = new FreeTypeFontGenerator(Gdx.files.internal(path));
                FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
                p.size = size;
                p.characters = GameText.charset();
                BitmapFont f = g.generateFont(p);
                // The generator is needed only for generation and is released once the font is
                // made.
                g.dispose();
                return f;
            }
        } catch (Exception e) {
            Gdx.app.error("FONT", "shrift: " + e.getMessage());
        }
        return new BitmapFont();
    }

    /**
     * Makes a drawable from a one-pixel texture of a single colour, stretched by scene2d to any
     * size; every button, field and window background in the skin comes from this.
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

    /**
     * Registers all widget styles under the names that buildUi and the editor windows look up
     * ("default", "console", "field"), using one 16-pixel font for everything.
     */
    private void createSkin() {
        skin = new Skin();
        BitmapFont ui = createFont("fonts/OpenSans.ttf", 16);
        // Registered as "default-font" because buildCodeWindow and drawCurveCard fetch the font by
        // that name.
        skin.add("default-font", ui);

        Label.LabelStyle ls = new Label.LabelStyle();
        ls.font = ui;
        ls.fontColor = Color.WHITE;
        skin.add("default", ls);

        Label.LabelStyle ms = new Label.LabelStyle();
        ms.font = ui;
        ms.fontColor = new Color(0.75f, 1f, 0.85f, 1f);
        skin.add("console", ms);

        TextButton.TextButtonStyle bs = new TextButton.TextButtonStyle();
        bs.up = solid(new Color(0.20f, 0.35f, 0.50f, 1f));
        bs.over = solid(new Color(0.28f, 0.45f, 0.62f, 1f));
        bs.down = solid(new Color(0.15f, 0.26f, 0.38f, 1f));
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
        sb.listStyle = new com.badlogic.gdx.scenes.scene2d.ui.List.ListStyle();
        sb.listStyle.font = ui;
        sb.listStyle.fontColorSelected = Color.WHITE;
        sb.listStyle.fontColorUnselected = new Color(0.85f, 0.9f, 0.95f, 1f);
        sb.listStyle.selection = solid(new Color(0.2f, 0.4f, 0.7f, 1f));
        sb.listStyle.background = solid(new Color(0.07f, 0.09f, 0.14f, 1f));
        skin.add("default", sb);

        TextField.TextFieldStyle fieldStyle = new TextField.TextFieldStyle();
        fieldStyle.font = ui;
        fieldStyle.fontColor = new Color(0.85f, 1f, 0.9f, 1f);
        fieldStyle.cursor = solid(new Color(0.9f, 0.95f, 1f, 0.9f));
        fieldStyle.selection = solid(new Color(0.25f, 0.45f, 0.75f, 0.5f));
        fieldStyle.background = solid(new Color(0.03f, 0.045f, 0.08f, 1f));
        skin.add("field", fieldStyle);

        Window.WindowStyle ws = new Window.WindowStyle();
        ws.titleFont = ui;
        ws.titleFontColor = new Color(0.85f, 0.92f, 1f, 1f);
        ws.background = solid(new Color(0.045f, 0.06f, 0.1f, 0.98f));
        skin.add("default", ws);
    }

    /**
     * Builds the two toolbar rows at the top left and the console; the console is added directly
     * to the stage and not to the table, so render can size and place it by hand.
     */
    private void buildUi() {
        Table root = new Table();
        root.setFillParent(true);
        root.top().left();
        stage.addActor(root);

        modeBox = new SelectBox<String>(skin);
        modeBox.setItems(new Array<String>(MODE_ITEMS));
        modeBox.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent changeEvent, Actor actor) {
                // Skips updates caused by syncModeBox; a real user change also drops any half-made
                // link.
                if (syncingMode) return;
                mode = modeBox.getSelectedIndex();
                linkFrom = null;
            }
        });

        TextButton roleBtn = new TextButton("Роль циклом", skin);
        roleBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { cycleRole(); }
        });

        roleBox = new SelectBox<String>(skin);
        roleBox.setItems(new Array<String>(ROLE_ITEMS));
        roleBox.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                // Ignores the programmatic change from syncRoleBox, which would otherwise rewrite
                // the role and log again.
                if (syncingRole) return;
                // With no node selected the box only sets the role for new nodes, which touchDown
                // reads in ADD mode.
                if (selected != null) {
                    selected.role = roleBox.getSelected();
                    log(selected.id + ": роль " + selected.role);
                }
            }
        });

        TextButton wPlus = new TextButton("w +0.1", skin);
        wPlus.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { nudgeWeight(0.1); }
        });
        TextButton wMinus = new TextButton("w -0.1", skin);
        wMinus.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { nudgeWeight(-0.1); }
        });

        fnBox = new SelectBox<String>(skin);
        // The function list comes from SandboxTrainer, and train passes the selected name back to
        // it.
        fnBox.setItems(new Array<String>(SandboxTrainer.functions()));
        TextButton trainBtn = new TextButton("Обучить", skin);
        trainBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { train(); }
        });
        TextButton checkBtn = new TextButton("Проверить задачу", skin);
        checkBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { checkTask(); }
        });
        demoBtn = new TextButton("Демо: выкл", skin);
        demoBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                demo = !demo;
                demoBtn.setText(demo ? "Демо: вкл" : "Демо: выкл");
            }
        });

        TextButton saveBtn = new TextButton("Сохранить", skin);
        saveBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { openPicker(true); }
        });
        TextButton loadBtn = new TextButton("Загрузить", skin);
        loadBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { openPicker(false); }
        });
        TextButton codeBtn = new TextButton("Код (H)", skin);
        codeBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { openCodeWindow(); }
        });

        TextButton clearBtn = new TextButton("Очистить", skin);
        clearBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                // Clears the collections in place and resets selection, any half-made link and
                // the name counter, so the next added node is h1 again.
                world.nodes.clear();
                world.links.clear();
                selected = null;
                selectedLink = null;
                linkFrom = null;
                nameCounter = 1;
                log("Мир очищен.");
            }
        });
        TextButton backBtn = new TextButton("В сеть (ESC)", skin);
        backBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { GameContext.showNetwork(); }
        });

        // Only tasks whose scope is "sandbox" are offered; the list is rebuilt on every buildUi
        // call, so the box indices stay aligned with sandboxTasks.
        sandboxTasks.clear();
        for (Task t : TaskRegistry.all()) {
            if ("sandbox".equals(t.scope)) sandboxTasks.add(t);
        }
        List<String> taskNames = new ArrayList<String>();
        // Entry 0 is the no-task placeholder, so box index i maps to sandboxTasks.get(i - 1).
        taskNames.add("-- без задачи --");
        for (Task t : sandboxTasks) taskNames.add(t.title);
        taskBox = new SelectBox<String>(skin);
        taskBox.setItems(new Array<String>(taskNames.toArray(new String[0])));
        taskBox.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) { selectTask(); }
        });

        // The console label wraps, and fitConsole gives it a fixed width so wrapping can work
        // inside the vertical-only scroll pane.
        consoleLabel = new Label("", skin, "console");
        consoleLabel.setWrap(true);
        consoleScroll = new ScrollPane(consoleLabel, skin);
        consoleScroll.setFadeScrollBars(false);
        consoleScroll.setScrollingDisabled(true, false);
        consoleScroll.setSmoothScrolling(false);

        Table row1 = new Table();
        row1.left();
        row1.add(new Label("режим:", skin)).padRight(4);
        row1.add(modeBox).width(96).height(32).padRight(8);
        row1.add(new Label("роль:", skin)).padRight(4);
        row1.add(roleBox).width(80).height(32).padRight(4);
        row1.add(roleBtn).width(104).height(32).padRight(4);
        row1.add(wPlus).width(66).height(32).padRight(4);
        row1.add(wMinus).width(66).height(32).padRight(8);
        row1.add(new Label("функция:", skin)).padRight(4);
        row1.add(fnBox).width(92).height(32).padRight(4);
        row1.add(trainBtn).width(92).height(32).padRight(4);
        row1.add(checkBtn).width(140).height(32);

        Table row2 = new Table();
        row2.left();
        row2.add(demoBtn).width(92).height(32).padRight(4);
        row2.add(saveBtn).width(92).height(32).padRight(4);
        row2.add(loadBtn).width(92).height(32).padRight(4);
        row2.add(codeBtn).width(92).height(32).padRight(4);
        row2.add(clearBtn).width(84).height(32).padRight(4);
        row2.add(backBtn).width(110).height(32).padRight(12);
        row2.add(new Label("задача:", skin)).padRight(6);
        row2.add(taskBox).width(260).height(32);

        root.add(row1).left().pad(8, 8, 0, 8).row();
        root.add(row2).left().pad(4, 8, 0, 8).row();

        stage.addActor(consoleScroll);
    }

    /**
     * Sets the role box without letting its listener apply the role to the selected node or log
     * it.
     */
    private void syncRoleBox(String role) {
        syncingRole = true;
        roleBox.setSelected(role);
        syncingRole = false;
    }

    /**
     * Sets the mode box from a hotkey without running its listener, which would otherwise set mode
     * and clear linkFrom a second time. A real change drops a half-made link here, as it does there.
     */
    private void syncModeBox(int m) {
        if (modeBox.getSelectedIndex() != m) linkFrom = null;
        syncingMode = true;
        modeBox.setSelectedIndex(m);
        syncingMode = false;
    }

    /**
     * The code window stays in the stage once built and is only hidden; an edit window stays
     * until closeAllWindows removes it before the next is built. So visibility is the open test;
     * while any is visible the canvas ignores clicks, drags and zoom.
     */
    private boolean anyWindowOpen() {
        return (codeWindow != null && codeWindow.isVisible())
                || (editWindow != null && editWindow.isVisible());
    }

    private void closeAllWindows() {
        if (codeWindow != null) codeWindow.setVisible(false);
        if (editWindow != null) { editWindow.setVisible(false); editWindow.remove(); }
    }

    /**
     * Builds the code window once, the first time it is opened; later openings reuse it and only
     * reload the text.
     */
    private void buildCodeWindow() {
        codeWindow = new Window("Код мира на Гераклите", skin);
        codeWindow.setMovable(true);
        codeWindow.setModal(false);
        // Top padding keeps the first row clear of the window title.
        codeWindow.padTop(34);

        BitmapFont font = skin.getFont("default-font");
        codeEditor = new CodeEditor(font);
        codeWindow.add(codeEditor).width(760).height(430).pad(6).row();

        TextButton applyBtn = new TextButton("Применить", skin);
        applyBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { applyCode(); }
        });
        TextButton cancelBtn = new TextButton("Отмена", skin);
        cancelBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                codeEditor.closePopup();
                codeWindow.setVisible(false);
            }
        });
        Table b = new Table();
        b.add(applyBtn).width(140).height(34).padRight(8);
        b.add(cancelBtn).width(140).height(34);
        codeWindow.add(b).padBottom(8);
        codeWindow.pack();
        addEscClose(codeWindow);
        stage.addActor(codeWindow);
        // Starts hidden; openCodeWindow fills the editor and shows it.
        codeWindow.setVisible(false);
    }

    /**
     * Shows the world as program text; it is regenerated from the current world each time, so
     * edits not applied earlier are discarded.
     */
    private void openCodeWindow() {
        if (editWindow != null) editWindow.setVisible(false);
        if (codeWindow == null) buildCodeWindow();
        codeEditor.setText(world.toProgram());
        codeWindow.setVisible(true);
        centerWindow(codeWindow);
        // Keyboard focus goes to the editor so typing reaches it at once.
        stage.setKeyboardFocus(codeEditor);
    }

    /**
     * Parses the editor text into the world; on any exception the error message is logged and the
     * window stays open, so the text can be corrected and applied again.
     */
    private void applyCode() {
        try {
            world.fromProgram(codeEditor.getText());
            // Selection is cleared so it never points at a node or link from before the reload.
            selected = null;
            selectedLink = null;
            log("Код применён: узлов " + world.nodes.size() + ", связей " + world.links.size() + ".");
            codeEditor.closePopup();
            codeWindow.setVisible(false);
        } catch (Exception ex) {
            log("[ошибка кода] " + ex.getMessage());
        }
    }

    /**
     * Lets Escape hide a window while one of its widgets has keyboard focus; the event is consumed
     * only for Escape.
     */
    private void addEscClose(final Window win) {
        win.addListener(new InputListener() {
            @Override public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ESCAPE) {
                    win.setVisible(false);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Centres using the window size in pixels, which matches stage coordinates under the
     * ScreenViewport.
     */
    private void centerWindow(Window win) {
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        win.setPosition(w / 2f - win.getWidth() / 2f, h / 2f - win.getHeight() / 2f);
    }

    /**
     * Builds a fresh edit window for the node on each call, with fields for name and role; the
     * field widgets are kept in ef1 and eRole so applyNodeEdit can read them.
     */
    private void openNodeEditor(final SandboxWorld.Node n) {
        closeAllWindows();
        editIsNode = true;
        editWindow = new Window("Нейрон: " + n.id, skin);
        editWindow.setMovable(true);
        editWindow.add(new Label("имя:", skin)).padRight(6);
        ef1 = new TextField(n.id, skin, "field");
        editWindow.add(ef1).width(180).height(30).row();
        editWindow.add(new Label("роль:", skin)).padRight(6);
        eRole = new SelectBox<String>(skin);
        eRole.setItems(new Array<String>(ROLE_ITEMS));
        eRole.setSelected(n.role);
        editWindow.add(eRole).width(180).height(30).row();
        editWindow.add().colspan(2).pad(4).row();
        TextButton ok = new TextButton("Применить", skin);
        ok.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { applyNodeEdit(n); }
        });
        TextButton cancel = new TextButton("Отмена", skin);
        cancel.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { editWindow.setVisible(false); }
        });
        Table b = new Table();
        b.add(ok).width(130).height(32).padRight(8);
        b.add(cancel).width(130).height(32);
        editWindow.add(b).colspan(2).padBottom(8);
        editWindow.pack();
        addEscClose(editWindow);
        stage.addActor(editWindow);
        centerWindow(editWindow);
        stage.setKeyboardFocus(ef1);
    }

    /**
     * Renames the node and sets its role, rejecting an empty name or one already used by another
     * node; keeping the same name is allowed.
     */
    private void applyNodeEdit(SandboxWorld.Node n) {
        String newName = ef1.getText().trim();
        if (newName.isEmpty()) { log("Имя нейрона не может быть пустым."); return; }
        if (!newName.equals(n.id) && world.node(newName) != null) {
            log("Имя '" + newName + "' уже занято другим нейроном."); return;
        }
        String old = n.id;
        n.id = newName;
        n.role = eRole.getSelected();
        // Links refer to nodes by id string, so every link endpoint equal to the old name is
        // rewritten; without this the links would lose their node and render would skip them.
        for (SandboxWorld.Link l : world.links) {
            if (l.from.equals(old)) l.from = newName;
            if (l.to.equals(old)) l.to = newName;
        }
        // The role box follows the edit only when this node is the current selection.
        if (selected == n) syncRoleBox(n.role);
        log("Нейрон переименован: " + old + " -> " + newName + ", роль " + n.role);
        editWindow.setVisible(false);
    }

    /**
     * Builds a fresh edit window for a link with from, to and weight fields; the weight starts
     * formatted to two decimals in the US locale, so it always uses a dot.
     */
    private void openLinkEditor(final SandboxWorld.Link l) {
        closeAllWindows();
        editIsNode = false;
        editWindow = new Window("Связь: " + l.from + " -> " + l.to, skin);
        editWindow.setMovable(true);
        editWindow.add(new Label("от (from):", skin)).padRight(6);
        ef1 = new TextField(l.from, skin, "field");
        editWindow.add(ef1).width(160).height(30).row();
        editWindow.add(new Label("к (to):", skin)).padRight(6);
        ef2 = new TextField(l.to, skin, "field");
        editWindow.add(ef2).width(160).height(30).row();
        editWindow.add(new Label("вес w:", skin)).padRight(6);
        ef3 = new TextField(String.format(Locale.US, "%.2f", l.w), skin, "field");
        editWindow.add(ef3).width(160).height(30).row();
        editWindow.add().colspan(2).pad(4).row();
        TextButton ok = new TextButton("Применить", skin);
        ok.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { applyLinkEdit(l); }
        });
        TextButton cancel = new TextButton("Отмена", skin);
        cancel.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { editWindow.setVisible(false); }
        });
        Table b = new Table();
        b.add(ok).width(130).height(32).padRight(8);
        b.add(cancel).width(130).height(32);
        editWindow.add(b).colspan(2).padBottom(8);
        editWindow.pack();
        addEscClose(editWindow);
        stage.addActor(editWindow);
        centerWindow(editWindow);
        stage.setKeyboardFocus(ef1);
    }

    /**
     * Points the link at new endpoints and weight once both names exist in the world and the
     * weight parses as a number.
     */
    private void applyLinkEdit(SandboxWorld.Link l) {
        String from = ef1.getText().trim();
        String to = ef2.getText().trim();
        if (from.isEmpty() || to.isEmpty()) { log("Имена узлов связи не могут быть пустыми."); return; }
        if (world.node(from) == null || world.node(to) == null) {
            log("Один из узлов '" + from + "' / '" + to + "' не существует."); return;
        }
        double nw;
        // A comma is taken as the decimal separator, so "0,5" parses as 0.5.
        try { nw = Double.parseDouble(ef3.getText().trim().replace(',', '.')); }
        catch (Exception ex) { log("Вес должен быть числом."); return; }
        l.from = from;
        l.to = to;
        // The weight is clamped to [-3, 3]; for example an entry of 7 is stored as 3.
        l.w = Math.max(-3, Math.min(3, nw));
        log("Связь обновлена: " + from + " -> " + to
                + " (w=" + String.format(Locale.US, "%.2f", l.w) + ")");
        editWindow.setVisible(false);
    }

    /**
     * Sets currentTask from the task box and, when the task has a SandboxAcc check, switches the
     * function box to that check's function so training matches the task.
     */
    private void selectTask() {
        int idx = taskBox.getSelectedIndex();
        // Index 0, or -1 with nothing selected, means no task.
        if (idx <= 0) {
            currentTask = null;
            log("Задача снята: свободная игра.");
            return;
        }
        currentTask = sandboxTasks.get(idx - 1);
        String fn = taskFn(currentTask);
        if (fn != null) fnBox.setSelected(fn);
        log("Задача: " + currentTask.title);
        log(currentTask.brief);
        log("Критерии: " + currentTask.criteriaText().replace("\n", " "));
    }

    /**
     * Returns the function named by the first SandboxAcc check of the task, or null when it has
     * none.
     */
    private String taskFn(Task t) {
        for (Check c : t.checks) {
            if (c instanceof Checks.SandboxAcc) return ((Checks.SandboxAcc) c).fn;
        }
        return null;
    }

    /**
     * Verifies every check of the current task and grants the reward only once per task id; a
     * function mismatch stops before any check runs.
     */
    private void checkTask() {
        if (currentTask == null) { log("Нет выбранной задачи песочницы."); return; }
        String fn = taskFn(currentTask);
        if (fn != null && !fn.equals(fnBox.getSelected())) {
            log("Функция обучения '" + fnBox.getSelected()
                    + "' не совпадает с функцией задачи '" + fn + "'.");
            return;
        }
        log("=== Проверка задачи: " + currentTask.title + " ===");
        boolean all = true;
        // All checks run even after a failure, so the console lists every passed and failed
        // criterion.
        for (Check c : currentTask.checks) {
            // Checks are called with both arguments null; each returns null on success or an error
            // message.
            String err = c.verify(null, null);
            if (err == null) log("[OK] " + c.describe());
            else { log("[ПРОВАЛ] " + err); all = false; }
        }
        // Rewards are handed out only when all checks passed and the task is not already marked
        // done.
        if (!all) return;
        if (GameContext.isTaskCompleted(currentTask.id)) {
            log("Задача уже была выполнена ранее.");
            return;
        }
        GameContext.markTaskCompleted(currentTask.id);
        GameContext.addTrust(currentTask.faction, currentTask.trustDelta);
        // Credits are 10 plus trustDelta·50 truncated to an int; for example a trustDelta of 0.3
        // gives 10 + 15 = 25.
        int rewardCr = 10 + (int) (currentTask.trustDelta * 50);
        GameContext.addCredits(rewardCr);
        GameContext.addNeurotrophin(8.0);
        // Progress is persisted right after the rewards, so completion and rewards are saved
        // together.
        GameContext.persistProgress();
        log("Успех! +" + rewardCr + " кредитов, +8 NT, доверие "
                + currentTask.faction.getTitle() + " +" + currentTask.trustDelta);
    }

    /**
     * Maps the mode number back to its label; any unknown value reads as MOVE.
     */
    private String modeName() {
        switch (mode) {
            case MODE_ADD: return "ADD";
            case MODE_LINK: return "LINK";
            case MODE_DEL: return "DEL";
            default: return "MOVE";
        }
    }

    /**
     * Steps the selected node's role in the order IN → HID → OUT → BIAS → IN; any other role value
     * goes to IN.
     */
    private void cycleRole() {
        if (selected == null) { log("Сначала выдели нейрон."); return; }
        if (selected.role.equals("IN")) selected.role = "HID";
        else if (selected.role.equals("HID")) selected.role = "OUT";
        else if (selected.role.equals("OUT")) selected.role = "BIAS";
        else selected.role = "IN";
        syncRoleBox(selected.role);
        log(selected.id + ": роль " + selected.role);
    }

    /**
     * Adds d to the selected link's weight, clamped to [-3, 3]; for example 2.95 + 0.1 gives 3.00.
     */
    private void nudgeWeight(double d) {
        if (selectedLink == null) { log("Сначала выбери связь (клик по линии или по петле само-связи)."); return; }
        selectedLink.w = Math.max(-3, Math.min(3, selectedLink.w + d));
        log(String.format(Locale.US, "%s->%s: w=%.2f", selectedLink.from, selectedLink.to, selectedLink.w));
    }

    /**
     * Trains the world on the selected function for 400 epochs at learning rate 0.6, collecting
     * the per-epoch error in curve, then logs timing, curve milestones and the network's output on
     * every dataset row.
     */
    private void train() {
        String fn = fnBox.getSelected();
        List<Double> curve = new ArrayList<Double>();
        long t0 = System.nanoTime();
        SandboxTrainer.Result r = SandboxTrainer.train(world, fn, 400, 0.6, curve);
        long ms = (System.nanoTime() - t0) / 1000000;

        // On a size mismatch it returns before touching lastCurve, so the previous curve and
        // accuracy stay on screen.
        if (r.sizeMismatch) {
            log("Несоответствие размерностей: у " + fn
                    + " входов/выходов != IN/OUT узлов мира.");
            log("IN узлов: " + world.inputIds().size()
                    + ", OUT узлов: " + world.outputIds().size() + ".");
            return;
        }

        GameContext.setLastSandboxAccuracy(r.accuracy);
        lastCurve.clear();
        lastCurve.addAll(curve);
        lastFn = fn;
        lastAcc = r.accuracy;

        log("=== Обучение " + fn + ": 400 эпох, lr 0.6, " + ms + " мс ===");
        if (!curve.isEmpty()) {
            // Milestones are indices 0, n/4, n/2, 3n/4 and n−1; with 400 points these are 0, 100,
            // 200, 300 and 399.
            int n = curve.size();
            log(String.format(Locale.US,
                    "ошибка: эпоха 1 %.4f | 25%% %.4f | 50%% %.4f | 75%% %.4f | финал %.4f",
                    curve.get(0), curve.get(n / 4), curve.get(n / 2), curve.get(3 * n / 4), curve.get(n - 1)));
        }
        double[][] ds = SandboxTrainer.dataset(fn);
        int inN = world.inputIds().size();
        // Each dataset row holds the inputs first and then the targets, so a row of length 3 with
        // two IN nodes splits into inputs row[0..1] and target row[2].
        for (double[] row : ds) {
            double[] ins = Arrays.copyOfRange(row, 0, inN);
            double[] got = world.evaluate(ins);
            StringBuilder sb = new StringBuilder("  вход ");
            // Inputs and targets are shown as bits with a 0.5 threshold, while the network outputs
            // are printed as raw values.
            for (double v : ins) sb.append(v > 0.5 ? "1" : "0");
            sb.append(" -> хочу ");
            for (int i = inN; i < row.length; i++) sb.append(row[i] > 0.5 ? "1" : "0");
            sb.append(", получаю ");
            for (double v : got) sb.append(String.format(Locale.US, "%.2f ", v));
            log(sb.toString());
        }
        log(String.format(Locale.US,
                "ИТОГ: точность %.1f%%, ошибка %.4f (кривая справа сверху, C - скрыть)",
                r.accuracy * 100, r.finalError));
    }

    /**
     * Appends a line to the console and scrolls to the bottom; layout must run first so the scroll
     * percentage refers to the new text height.
     */
    private void log(String s) {
        consoleLabel.setText(consoleLabel.getText() + s + "\n");
        consoleScroll.layout();
        consoleScroll.setScrollPercentY(1f);
    }

    /**
     * Resizes the wrapped label only when the width changed by more than half a pixel, which
     * avoids a relayout every frame.
     */
    private void fitConsole(float wPx) {
        if (Math.abs(consoleLabel.getWidth() - wPx) > 0.5f) {
            consoleLabel.setWidth(wPx);
            consoleLabel.invalidateHierarchy();
            consoleScroll.layout();
        }
    }

    /**
     * Opens a file picker for saving or loading the world as program text; only one picker exists
     * at a time, and the callback closes it on success, error and cancel.
     */
    private void openPicker(final boolean saveMode) {
        if (picker != null) return;
        picker = new FilePicker(skin, saveMode, new FilePicker.Callback() {
            @Override public void onFile(FileHandle file, String name, boolean save) {
                try {
                    if (save) {
                        // The world is written as the same program text the code window shows, as
                        // UTF-8, overwriting the file.
                        file.writeString(world.toProgram(), false, "UTF-8");
                        log("Мир сохранён: " + file.path());
                    } else {
                        world.fromProgram(file.readString("UTF-8"));
                        // The selection is cleared after loading, as in applyCode.
                        selected = null;
                        selectedLink = null;
                        log("Мир загружен: узлов " + world.nodes.size()
                                + ", связей " + world.links.size() + ".");
                    }
                } catch (Exception e) {
                    log("[ошибка файла] " + e.getMessage());
                }
                closePicker();
            }
            @Override public void onCancel() { closePicker(); }
        });
        stage.addActor(picker);
        // In save mode focus goes to the name field, when the picker has one, so a file name can
        // be typed at once.
        if (saveMode && picker.getNameField() != null) stage.setKeyboardFocus(picker.getNameField());
    }

    private void closePicker() {
        if (picker != null) {
            picker.remove();
            picker = null;
        }
    }

    /**
     * Converts window pixel coordinates (y down) to canvas world coordinates using the current pan
     * and zoom.
     */
    private Vector3 unproject(int sx, int sy) {
        Vector3 v = new Vector3(sx, sy, 0);
        cam.unproject(v);
        return v;
    }

    /**
     * Returns the first node, in list order, whose centre lies within 34 world units of the point,
     * or null.
     */
    private SandboxWorld.Node nodeAt(float wx, float wy) {
        for (SandboxWorld.Node n : world.nodes) {
            if (Math.hypot(n.x - wx, n.y - wy) < 34) return n;
        }
        return null;
    }

    /**
     * Returns the first link under the point: a self-loop is hit within 24 units of its loop
     * centre, an ordinary link within 12 units of the segment between its nodes; links with a
     * missing node are never hit.
     */
    private SandboxWorld.Link linkAt(float wx, float wy) {
        for (SandboxWorld.Link l : world.links) {
            if (l.from.equals(l.to)) {
                SandboxWorld.Node a = world.node(l.from);
                if (a != null && Math.hypot(wx - (a.x + SELF_LOOP_DX), wy - (a.y + SELF_LOOP_DY)) < 24) {
                    return l;
                }
            } else {
                SandboxWorld.Node a = world.node(l.from);
                SandboxWorld.Node b = world.node(l.to);
                if (a != null && b != null && pointSegDist(wx, wy, (float) a.x, (float) a.y, (float) b.x, (float) b.y) < 12) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * Distance from a point to a segment, found by projecting onto the segment and clamping the
     * parameter to [0, 1]; for (0,0)-(10,0) the point (5,3) gives t 0.5 and distance 3, and (15,0)
     * clamps to t 1 and gives distance 5.
     */
    private static float pointSegDist(float px, float py, float x0, float y0, float x1, float y1) {
        float dx = x1 - x0, dy = y1 - y0;
        float len2 = dx * dx + dy * dy;
        // A segment of near-zero length is treated as a point, avoiding a division by zero.
        if (len2 < 1e-6) return (float) Math.hypot(px - x0, py - y0);
        float t = ((px - x0) * dx + (py - y0) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        return (float) Math.hypot(px - (x0 + t * dx), py - (y0 + t * dy));
    }

    /**
     * Returns true when the same key was clicked less than 420 ms ago; after a double click the
     * stored key is cleared, so a third quick click starts a new pair instead of counting again.
     */
    private boolean isDoubleClick(String key) {
        long now = System.currentTimeMillis();
        boolean dbl = key != null && key.equals(lastClickKey) && (now - lastClickMs) < 420;
        lastClickMs = dbl ? 0 : now;
        lastClickKey = dbl ? null : key;
        return dbl;
    }

    /**
     * Handles canvas presses once the stage has passed them on: the right button starts panning,
     * and the left button acts according to mode; other buttons and presses while a picker or
     * window is open are left unhandled.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (picker != null) return false;
        if (anyWindowOpen()) return false;
        if (button == Input.Buttons.RIGHT) {
            panning = true;
            lastPanX = screenX;
            lastPanY = screenY;
            return true;
        }
        if (button != Input.Buttons.LEFT) return false;
        Vector3 v = unproject(screenX, screenY);
        float wx = v.x, wy = v.y;
        SandboxWorld.Node hit = nodeAt(wx, wy);
        if (mode == MODE_ADD) {
            if (hit == null) {
                String id;
                // Generates names h1, h2, … and skips any already taken; for example with h1
                // present and the counter at 1 it tries h1 and then settles on h2.
                do {
                    id = "h" + (nameCounter++);
                } while (world.node(id) != null);
                // New nodes take the role currently shown in the role box and become the
                // selection.
                world.addNode(id, roleBox.getSelected(), wx, wy);
                selected = world.node(id);
                log("Создан нейрон " + id + " (роль " + roleBox.getSelected() + ").");
            }
            return true;
        }
        if (mode == MODE_LINK) {
            // Clicks on empty space keep a pending first endpoint; clicking the same node twice
            // makes a self-loop, and every new link starts at weight 0.5.
            if (hit != null) {
                if (linkFrom == null) {
                    linkFrom = hit;
                    log("Связь от " + hit.id + ": кликни цель.");
                } else {
                    world.addLink(linkFrom.id, hit.id, 0.5);
                    log("Связь " + linkFrom.id + " -> " + hit.id + " (w=0.5).");
                    linkFrom = null;
                }
            }
            return true;
        }
        if (mode == MODE_DEL) {
            // Deletion tests a self-loop first, then a node (which removes its links too), then an
            // ordinary link, so a node under the cursor wins over a line passing through it.
            SandboxWorld.Link loop = linkAt(wx, wy);
            if (loop != null && loop.from.equals(loop.to)) {
                world.removeLink(loop.from, loop.to);
                selectedLink = null;
                log("Удалена само-связь " + loop.from + " -> " + loop.to + ".");
                return true;
            }
            if (hit != null) {
                world.removeNode(hit.id);
                if (selected == hit) selected = null;
                log("Удалён нейрон " + hit.id + " и его связи.");
            } else if (loop != null) {
                world.removeLink(loop.from, loop.to);
                selectedLink = null;
                log("Удалена связь " + loop.from + " -> " + loop.to + ".");
            }
            return true;
        }
        // In MOVE mode a node click selects it and syncs the role box; a click off nodes selects
        // the link under the cursor, or clears the link selection when there is none.
        if (hit != null) {
            selected = hit;
            selectedLink = null;
            syncRoleBox(hit.role);
            // Double-click keys carry a type prefix and the ids, so clicks on different nodes or
            // links never pair up.
            if (isDoubleClick("n:" + hit.id)) {
                openNodeEditor(hit);
                return true;
            }
        } else {
            SandboxWorld.Link lHit = linkAt(wx, wy);
            selectedLink = lHit;
            if (lHit != null) selected = null;
            if (lHit != null && isDoubleClick("l:" + lHit.from + ">" + lHit.to)) {
                openLinkEditor(lHit);
                return true;
            }
        }
        return true;
    }

    /**
     * Drags pan the camera while the right button is held, or in MOVE mode move the selected node
     * to the cursor.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (panning) {
            float dx = screenX - lastPanX, dy = screenY - lastPanY;
            // Screen deltas are scaled by zoom so the canvas follows the cursor at any zoom;
            // screen y grows downward, hence the opposite sign on y.
            cam.position.x -= dx * cam.zoom;
            cam.position.y += dy * cam.zoom;
            lastPanX = screenX;
            lastPanY = screenY;
            return true;
        }
        if (anyWindowOpen()) return false;
        if (mode == MODE_MOVE && selected != null) {
            Vector3 v = unproject(screenX, screenY);
            selected.x = v.x;
            selected.y = v.y;
            return true;
        }
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (button == Input.Buttons.RIGHT) { panning = false; return true; }
        return false;
    }

    /**
     * The mouse wheel scrolls the console when the cursor is over it, and otherwise zooms the
     * canvas unless a window is open.
     */
    @Override
    public boolean scrolled(float amountX, float amountY) {
        if (consoleScroll != null && consoleScroll.getWidth() > 0) {
            float sx = Gdx.input.getX();
            // Input y is measured from the top, while stage bounds are measured from the bottom,
            // so it is flipped before the hit test.
            float sy = Gdx.graphics.getHeight() - Gdx.input.getY();
            float rx = consoleScroll.getX(), ry = consoleScroll.getY();
            if (sx >= rx && sx <= rx + consoleScroll.getWidth()
                    && sy >= ry && sy <= ry + consoleScroll.getHeight()) {
                float cur = consoleScroll.getScrollPercentY();
                // Each wheel step moves the console by 8% of its scroll range.
                consoleScroll.setScrollPercentY(cur - amountY * 0.08f);
                return true;
            }
        }
        if (anyWindowOpen()) return false;
        // Each wheel step changes zoom by 0.1, clamped to [0.4, 3.0].
        cam.zoom = Math.max(0.4f, Math.min(3.0f, cam.zoom + amountY * 0.1f));
        return true;
    }

    /**
     * Colour per role; HID and any unknown role share the purple fallback.
     */
    private Color roleColor(String role) {
        if (role.equals("IN")) return new Color(0.25f, 1.0f, 0.55f, 1f);
        if (role.equals("OUT")) return new Color(1.0f, 0.8f, 0.3f, 1f);
        if (role.equals("BIAS")) return new Color(0.7f, 0.75f, 0.85f, 1f);
        return new Color(0.8f, 0.5f, 1.0f, 1f);
    }

    /**
     * Draws one frame: the demo step, the right column layout, links with the shape renderer,
     * glows with the sprite batch, then the curve card and the stage on top.
     */
    @Override
    public void render(float delta) {
        worldTime += delta;
        Gdx.gl.glClearColor(0.01f, 0.015f, 0.03f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // In demo mode, every 0.9 seconds the next dataset row of the selected function is fed to
        // the world, wrapping back to row 0 after the last one; the evaluate result is not used
        // here.
        if (demo) {
            demoT -= delta;
            if (demoT <= 0) {
                demoT = 0.9;
                double[][] ds = SandboxTrainer.dataset(fnBox.getSelected());
                if (ds != null) {
                    demoRow = (demoRow + 1) % ds.length;
                    int inN = world.inputIds().size();
                    demoInputs = Arrays.copyOfRange(ds[demoRow], 0, inN);
                    if (demoInputs.length == inN) world.evaluate(demoInputs);
                }
            }
        }

        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        boolean curveOn = showCurve && !lastCurve.isEmpty();
        // The right column is RIGHT_W wide but never starts left of x = 840; at a width of 1600 it
        // spans 1032 to 1592, and at 1280 it starts at 840 and is only 432 wide.
        float rightX = Math.max(w - RIGHT_W - 8, 840f);
        float rightW = w - 8 - rightX;
        float curveY = h - 8 - CURVE_H;
        // The console fills the column from y = 8 up to just below the curve card, or to the top
        // when the card is hidden; at a height of 900 with the card shown the card starts at 652
        // and the console is 628 tall.
        float consoleTop = curveOn ? (curveY - 8) : (h - 8);
        float consoleH = consoleTop - 16;
        // The console is only rebounded when its size changed by more than half a pixel, so layout
        // is not repeated every frame.
        if (Math.abs(consoleH - lastConsoleH) > 0.5f || Math.abs(rightW - lastConsoleW) > 0.5f) {
            lastConsoleH = consoleH;
            lastConsoleW = rightW;
            consoleScroll.setBounds(rightX, 8, rightW, consoleH);
            fitConsole(rightW - 24);
        }

        cam.update();
        batch.setProjectionMatrix(cam.combined);
        sr.setProjectionMatrix(cam.combined);

        sr.begin(ShapeRenderer.ShapeType.Line);
        // Links and glows use additive blending; the standard alpha blend is restored after the
        // batch so the card and the UI draw normally.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        for (SandboxWorld.Link l : world.links) {
            SandboxWorld.Node a = world.node(l.from);
            SandboxWorld.Node b = world.node(l.to);
            if (a == null || b == null) continue;
            // Alpha grows with the absolute weight and saturates at 1, so w = 0.5 gives 0.405 and
            // any |w| ≥ 1 gives 0.63; positive weights are blue and negative ones red.
            float alpha = (float) (0.18 + 0.45 * Math.min(1.0, Math.abs(l.w)));
            float lr = l.w >= 0 ? 0.35f : 0.95f;
            float lg = l.w >= 0 ? 0.75f : 0.45f;
            float lb = l.w >= 0 ? 0.95f : 0.55f;
            // A self-loop is detected by node identity, drawn as a circle offset up and right,
            // with a short stroke from the node toward it.
            if (a == b) {
                sr.setColor(lr, lg, lb, alpha);
                sr.circle((float) a.x + SELF_LOOP_DX, (float) a.y + SELF_LOOP_DY, SELF_LOOP_R);
                sr.line((float) a.x + 12, (float) a.y + 12,
                        (float) a.x + SELF_LOOP_DX - 14, (float) a.y + SELF_LOOP_DY - 14);
                // A selected link is drawn a second time in white on top.
                if (selectedLink == l) {
                    sr.setColor(1f, 1f, 1f, 0.8f);
                    sr.circle((float) a.x + SELF_LOOP_DX, (float) a.y + SELF_LOOP_DY, SELF_LOOP_R);
                }
            } else {
                sr.setColor(lr, lg, lb, alpha);
                sr.line((float) a.x, (float) a.y, (float) b.x, (float) b.y);
                if (selectedLink == l) {
                    sr.setColor(1f, 1f, 1f, 0.8f);
                    sr.line((float) a.x, (float) a.y, (float) b.x, (float) b.y);
                }
            }
        }
        sr.end();

        batch.begin();
        if (demo) {
            int i = 0;
            for (SandboxWorld.Link l : world.links) {
                SandboxWorld.Node a = world.node(l.from);
                SandboxWorld.Node b = world.node(l.to);
                if (a == null || b == null || a == b) continue;
                // In demo mode each ordinary link carries a pulse that moves from source to target
                // once every 1/0.6 ≈ 1.67 s, and each link is phase-shifted by 0.21 so the pulses
                // don't move together.
                double t = (worldTime * 0.6 + i * 0.21) % 1.0;
                float px = (float) (a.x + (b.x - a.x) * t);
                float py = (float) (a.y + (b.y - a.y) * t);
                // Pulse brightness follows the absolute activation of the source node, capped at
                // 1.
                float bright = (float) Math.min(1.0, Math.abs(a.act));
                batch.setColor(0.6f, 0.9f, 1f, 0.15f + 0.45f * bright);
                batch.draw(glow, px - 5, py - 5, 10, 10);
                i++;
            }
        }
        for (SandboxWorld.Node n : world.nodes) {
            Color c = roleColor(n.role);
            // Activation is clamped to [0, 1] for drawing: the halo grows from 90 to 130 units and
            // the core from 44 to 70.
            float act = (float) Math.max(0, Math.min(1, n.act));
            float halo = 90 + 40 * act;
            batch.setColor(c.r, c.g, c.b, 0.14f + 0.20f * act);
            batch.draw(glow, (float) n.x - halo / 2f, (float) n.y - halo / 2f, halo, halo);
            float core = 44 + 26 * act;
            // The core colour is the role colour moved 40% toward white; for IN, (0.25, 1, 0.55)
            // becomes (0.55, 1, 0.73).
            batch.setColor(c.r + (1 - c.r) * 0.4f, c.g + (1 - c.g) * 0.4f, c.b + (1 - c.b) * 0.4f,
                    0.55f + 0.40f * act);
            batch.draw(glow, (float) n.x - core / 2f, (float) n.y - core / 2f, core, core);
            if (selected == n) {
                batch.setColor(1, 1, 1, 0.5f);
                batch.draw(glow, (float) n.x - 40, (float) n.y - 40, 80, 80);
            }
            if (linkFrom == n) {
                batch.setColor(1, 0.9f, 0.4f, 0.6f);
                batch.draw(glow, (float) n.x - 34, (float) n.y - 34, 68, 68);
            }
        }
        batch.end();
        // The batch colour is reset so the tint of the last glow doesn't carry into other drawing.
        batch.setColor(1, 1, 1, 1);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        if (curveOn) drawCurveCard(rightX, curveY, rightW, CURVE_H);

        stage.act(delta);
        stage.draw();
    }

    /**
     * Draws the error curve card in screen pixels with uiCam, which ignores the canvas pan and
     * zoom; the curve is scaled to its largest value, and the caption shows the function, epoch
     * count, final error and accuracy.
     */
    private void drawCurveCard(float cardX, float cardY, float cardW, float cardH) {
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        uiCam.setToOrtho(false, w, h);
        uiCam.update();
        sr.setProjectionMatrix(uiCam.combined);
        sr.begin(ShapeRenderer.ShapeType.Filled);
        sr.setColor(0.03f, 0.04f, 0.07f, 0.88f);
        sr.rect(cardX, cardY, cardW, cardH);
        sr.end();
        sr.begin(ShapeRenderer.ShapeType.Line);
        sr.setColor(0.25f, 0.35f, 0.55f, 0.5f);
        sr.rect(cardX, cardY, cardW, cardH);

        // The 1e-4 floor keeps the scale above zero, so an all-zero curve doesn't divide by zero.
        double maxE = 1e-4;
        for (double v : lastCurve) maxE = Math.max(maxE, v);
        int n = lastCurve.size();
        float gx = cardX + 12, gy = cardY + 34, gw = cardW - 24, gh = cardH - 70;
        sr.setColor(0.35f, 0.45f, 0.6f, 0.35f);
        sr.line(gx, gy, gx + gw, gy);
        sr.line(gx, gy, gx, gy + gh);
        sr.setColor(0.3f, 0.9f, 1f, 0.85f);
        // Y is gy + gh·(1 − v / maxE), so a point equal to the maximum lies on the baseline gy and
        // zero error lies gh higher.
        float px = gx, py = (float) (gy + gh * (1.0 - lastCurve.get(0) / maxE));
        // Points are spread evenly across the width; a curve of a single point draws no segment,
        // so n − 1 is never zero in the division.
        for (int i = 1; i < n; i++) {
            float x = gx + gw * i / (n - 1);
            float y = (float) (gy + gh * (1.0 - lastCurve.get(i) / maxE));
            sr.line(px, py, x, y);
            px = x;
            py = y;
        }
        sr.end();

        batch.setProjectionMatrix(uiCam.combined);
        batch.begin();
        BitmapFont font = skin.getFont("default-font");
        // The shared skin font is recoloured for the card and restored afterwards, because the
        // widgets use the same font object.
        Color old = new Color(font.getColor());
        font.setColor(0.85f, 0.92f, 1f, 0.95f);
        font.draw(batch, "Кривая ошибки: " + lastFn + " · эпох " + n, cardX + 10, cardY + cardH - 10);
        font.setColor(0.7f, 0.8f, 0.92f, 0.85f);
        font.draw(batch, String.format(Locale.US, "макс %.3f", maxE), gx + 4, gy + gh + 14);
        font.draw(batch, String.format(Locale.US, "финал %.4f · точность %.1f%% · C - скрыть",
                lastCurve.get(n - 1), lastAcc * 100), cardX + 10, cardY + 16);
        font.setColor(old);
        batch.end();
        batch.setColor(1, 1, 1, 1);
    }

    /**
     * Keys reach here only when the stage didn't consume them: an open picker takes only Escape,
     * open windows get Escape or forward keys to the code editor, and otherwise Escape leaves for
     * the network screen and the other keys switch mode, train, toggle the curve, reset the view
     * or open the code.
     */
    @Override
    public boolean keyDown(int keycode) {
        if (picker != null) {
            if (keycode == Input.Keys.ESCAPE) { closePicker(); return true; }
            return false;
        }
        if (anyWindowOpen()) {
            if (keycode == Input.Keys.ESCAPE) { closeAllWindows(); return true; }
            if (codeWindow != null && codeWindow.isVisible()) return codeEditor.externalKeyDown(keycode);
            return false;
        }
        if (keycode == Input.Keys.ESCAPE) { GameContext.showNetwork(); return true; }
        // Mode hotkeys set mode and then update the box through syncModeBox, so its listener does
        // not run.
        if (keycode == Input.Keys.NUM_1) { mode = MODE_MOVE; syncModeBox(MODE_MOVE); return true; }
        if (keycode == Input.Keys.NUM_2) { mode = MODE_ADD; syncModeBox(MODE_ADD); return true; }
        if (keycode == Input.Keys.NUM_3) { mode = MODE_LINK; syncModeBox(MODE_LINK); return true; }
        if (keycode == Input.Keys.NUM_4) { mode = MODE_DEL; syncModeBox(MODE_DEL); return true; }
        if (keycode == Input.Keys.T) { train(); return true; }
        if (keycode == Input.Keys.C) { showCurve = !showCurve; return true; }
        if (keycode == Input.Keys.R) { resetCamera(); return true; }
        if (keycode == Input.Keys.H) { openCodeWindow(); return true; }
        return false;
    }

    @Override
    public boolean keyUp(int keycode) { return false; }

    /**
     * Typed characters go to the code editor while its window is visible.
     */
    @Override
    public boolean keyTyped(char c) {
        if (codeWindow != null && codeWindow.isVisible()) return codeEditor.externalKeyTyped(c);
        return false;
    }

    /**
     * A cancelled touch ends any pan, so the camera doesn't jump on the next drag.
     */
    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        panning = false;
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) { return false; }

    /**
     * The stage viewport follows the new size, and the canvas camera keeps its position and zoom
     * while its viewport is resized.
     */
    @Override public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
        float px = cam.position.x, py = cam.position.y, pz = cam.zoom;
        cam.setToOrtho(false, width, height);
        cam.position.set(px, py, 0);
        cam.zoom = pz;
        cam.update();
    }
    @Override public void pause() { }
    @Override public void resume() { }

    /**
     * Input is detached so this screen stops receiving events, and any editor popup is closed.
     */
    @Override
    public void hide() {
        Gdx.input.setInputProcessor(null);
        if (codeEditor != null) codeEditor.closePopup();
    }

    /**
     * Releases the batch, shape renderer, glow texture, stage and skin.
     */
    @Override
    public void dispose() {
        batch.dispose();
        sr.dispose();
        glowTex.dispose();
        stage.dispose();
        skin.dispose();
    }
}
