/*
 * Shows a full-screen modal overlay for choosing a .hrc script to load or naming one to save. The
 * constructor registers any missing styles in the shared skin, builds the box with a scrolling
 * list, an optional name field, an error label and buttons, then fills the list through
 * listScripts, which merges the packaged and user folders. In LOAD mode, clicking an entry
 * confirms at once. In SAVE mode, a click only copies its name into the field, and OK checks the
 * name and targets the user folder. Results go through Callback; cancelling removes the overlay
 * before notifying.
 */
package com.gmail.andyjagello.biotensor.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Оверлей выбора/создания файла скрипта (.hrc).
 *
 * Два режима: LOAD (выбор существующего) и SAVE (ввод имени + выбор существующего).
 *
 * Папки:
 *   scripts/            — packaged-скрипты (только чтение)
 *   ~/.biotensor/scripts/ — пользовательские (чтение + запись через F4)
 *
 * Файлы сканируются из обеих папок; packaged помечаются в имени для удобства.
 */
public class FilePicker extends Table {

    /** false=LOAD, true=SAVE */
    private final boolean saveMode;
    /**
     * confirm calls it without a null check, while the cancel button tolerates null.
     */
    private final Callback callback;

    /** Поле ввода — набор букв/цифр/_/- */
    private TextField nameField;
    /** Список файлов */
    private Table listTable;
    /** Выбранный FileHandle (null, пока ничего не выбрано) */
    private FileHandle selected;

    /**
     * confirm does not remove the overlay, so whoever receives onFile must remove it. In SAVE the
     * file handed over may not exist yet.
     */
    public interface Callback {
        /** SAVE: (файл, введённое имя, true). LOAD: (файл, имя без расширения, false). */
        void onFile(FileHandle file, String name, boolean isSave);
        void onCancel();
    }

    /**
     * Styles must be in the skin before the Label and TextField below look them up by name.
     */
    public FilePicker(Skin skin, boolean saveMode, Callback callback) {
        super(skin);
        this.saveMode = saveMode;
        this.callback = callback;

        // Ensures the save target folder exists and can be listed.
        ensureUserDir();

        // Styles
        if (!skin.has("error", Label.LabelStyle.class)) {
            // Falls back to a default BitmapFont when the skin has no default-font.
            BitmapFont font = skin.optional("default-font", BitmapFont.class);
            if (font == null) font = new BitmapFont();
            Label.LabelStyle errStyle = new Label.LabelStyle();
            errStyle.font = font;
            errStyle.fontColor = new Color(1f, 0.45f, 0.45f, 1f);
            // Added only when missing, so existing skin styles take priority and later pickers
            // reuse these.
            skin.add("error", errStyle);
        }
        if (!skin.has("field", TextField.TextFieldStyle.class)) {
            BitmapFont font = skin.optional("default-font", BitmapFont.class);
            if (font == null) font = new BitmapFont();
            TextField.TextFieldStyle fStyle = new TextField.TextFieldStyle();
            fStyle.font = font;
            fStyle.fontColor = Color.WHITE;
            fStyle.cursor = solid(new Color(0.9f, 0.9f, 1f, 1f));
            fStyle.selection = solid(new Color(0.2f, 0.4f, 0.7f, 0.5f));
            fStyle.background = solid(new Color(0.05f, 0.07f, 0.12f, 1f));
            skin.add("field", fStyle);
        }
        // The style new TextButton(text, skin) picks up.
        if (!skin.has("default", TextButton.TextButtonStyle.class)) {
            BitmapFont font = skin.optional("default-font", BitmapFont.class);
            if (font == null) font = new BitmapFont();
            TextButton.TextButtonStyle bStyle = new TextButton.TextButtonStyle();
            bStyle.font = font;
            bStyle.fontColor = Color.WHITE;
            bStyle.up = solid(new Color(0.2f, 0.35f, 0.5f, 1f));
            bStyle.over = solid(new Color(0.28f, 0.45f, 0.62f, 1f));
            bStyle.down = solid(new Color(0.15f, 0.26f, 0.38f, 1f));
            skin.add("default", bStyle);
        }

        // Filling the parent with translucent black dims the screen behind the centred box.
        setFillParent(true);
        setBackground(solid(new Color(0f, 0f, 0f, 0.55f)));

        Table box = new Table(skin);
        box.setBackground(solid(new Color(0.06f, 0.08f, 0.13f, 0.97f)));
        box.pad(16f);

        Label title = new Label(saveMode ? "СОХРАНИТЬ СКРИПТ .hrc" : "ЗАГРУЗИТЬ СКРИПТ .hrc", skin);
        box.add(title).left().padBottom(10f).row();

        // File list
        listTable = new Table(skin);
        listTable.top();
        ScrollPane listScroll = new ScrollPane(listTable, skin);
        listScroll.setFadeScrollBars(false);
        box.add(listScroll).width(460f).height(260f).padBottom(10f).row();

        // Name field (SAVE only)
        if (saveMode) {
            // Exists only in SAVE mode; it stays null in LOAD, which is why confirm and
            // getNameField can see null.
            nameField = new TextField("", skin, "field");
            box.add(nameField).width(460f).height(34f).padBottom(10f).row();
        }

        // Error label
        errorLabel = new Label("", skin, "error");
        box.add(errorLabel).left().padBottom(6f).row();

        // Buttons
        TextButton okBtn = new TextButton(saveMode ? "Сохранить" : "Загрузить", skin);
        okBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                confirm();
            }
        });
        TextButton cancelBtn = new TextButton("Отмена", skin);
        cancelBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                // The overlay is removed from the stage before onCancel runs.
                FilePicker.this.remove();
                if (callback != null) callback.onCancel();
            }
        });
        Table btns = new Table(skin);
        btns.add(okBtn).width(160f).height(36f).padRight(8f);
        btns.add(cancelBtn).width(160f).height(36f);
        box.add(btns).left().row();

        add(box).center();

        // The list is built only here, at construction.
        refreshList();
    }

    public TextField getNameField() {
        return nameField;
    }

    // --- Static helpers ---

    /** packaged-скрипты (только чтение). */
    public static FileHandle packDir() {
        return Gdx.files.internal("scripts/");
    }

    /** пользовательские скрипты (чтение + запись). */
    public static FileHandle userDir() {
        return Gdx.files.external(".biotensor/scripts/");
    }

    /** Убедиться, что папка ~/.biotensor/scripts/ существует. */
    public static void ensureUserDir() {
        FileHandle d = userDir();
        if (!d.exists()) d.mkdirs();
    }

    /**
     * Case-insensitive, so "Boot.HRC" counts.
     */
    private static boolean isHrc(FileHandle f) {
        return f.name().toLowerCase().endsWith(".hrc");
    }

    /**
     * Names that occur in both folders produce two entries; in the list they differ by the "[pack]
     * " prefix. The packaged folder is tested for existence, while the user folder was just
     * created by ensureUserDir.
     */
    public static List<ScriptEntry> listScripts() {
        ensureUserDir();
        List<ScriptEntry> out = new ArrayList<>();

        // packaged scripts/
        FileHandle pack = packDir();
        int packFound = 0;
        if (pack.exists()) {
            for (FileHandle f : pack.list()) {
                if (!f.isDirectory() && isHrc(f)) {
                    out.add(new ScriptEntry(f, f.nameWithoutExtension(), true));
                    packFound++;
                }
            }
        }
        Gdx.app.log("SCRIPTS", "pack: " + pack.file().getAbsolutePath()
                + " exists=" + pack.exists() + " found=" + packFound);

        // user ~/.biotensor/scripts/
        int userFound = 0;
        for (FileHandle f : userDir().list()) {
            if (!f.isDirectory() && isHrc(f)) {
                out.add(new ScriptEntry(f, f.nameWithoutExtension(), false));
                userFound++;
            }
        }
        Gdx.app.log("SCRIPTS", "user: " + userDir().file().getAbsolutePath() + " found=" + userFound);

        // Sort by name
        Collections.sort(out, new Comparator<ScriptEntry>() {
            @Override public int compare(ScriptEntry a, ScriptEntry b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return out;
    }

    /**
     * name is the file name without extension; the constructor is package-private, so entries are
     * built only here.
     */
    public static class ScriptEntry {
        public final FileHandle file;
        public final String name;
        public final boolean pack;
        ScriptEntry(FileHandle file, String name, boolean pack) {
            this.file = file; this.name = name; this.pack = pack;
        }
    }

    // --- Internals ---

    private void refreshList() {
        // Cleared first so that rebuilding does not duplicate rows.
        listTable.clear();
        List<ScriptEntry> entries = listScripts();
        // An empty list gets a hint row instead.
        if (entries.isEmpty()) {
            listTable.add(new Label("(пусто: F4 в терминале сохранит первый скрипт)", getSkin())).left().pad(4f).row();
            return;
        }
        // final so the anonymous listener can capture the entry.
        for (final ScriptEntry e : entries) {
            TextButton b = new TextButton(
                    (e.pack ? "[pack] " : "") + e.name, getSkin());
            b.addListener(new ClickListener() {
                @Override public void clicked(InputEvent event, float x, float y) {
                    // selected is also set in SAVE, but confirm ignores it there. Picking a
                    // packaged entry then saves a same-named file into the user folder.
                    selected = e.file;
                    if (saveMode && nameField != null) {
                        nameField.setText(e.name);
                    }
                    if (!saveMode) {
                        confirm();
                    }
                }
            });
            listTable.add(b).fillX().height(30f).pad(2f).row();
        }
    }

    /**
     * SAVE accepts a trimmed, non-empty name made of Unicode letters or digits, '_' and '-'. "my
     * script" fails on the space, "скрипт_1" passes. Existing files are not checked, so the
     * decision to overwrite is left to onFile. The error label is not cleared on success.
     */
    private void confirm() {
        if (saveMode) {
            String name = nameField != null ? nameField.getText().trim() : "";
            if (name.isEmpty()) { errorLabel.setText("Введи имя файла"); return; }
            for (char c : name.toCharArray()) {
                if (!Character.isLetterOrDigit(c) && c != '_' && c != '-') {
                    errorLabel.setText("Имя: только буквы, цифры, '_' и '-'"); return;
                }
            }
            FileHandle f = userDir().child(name + ".hrc");
            callback.onFile(f, name, true);
        } else {
            if (selected == null) { errorLabel.setText("Выбери файл из списка"); return; }
            callback.onFile(selected, selected.nameWithoutExtension(), false);
        }
    }

    private void cancel() {
        callback.onCancel();
    }

    /**
     * Created in the constructor before refreshList; confirm writes validation messages to it.
     */
    private Label errorLabel;

    /**
     * Fills a 1x1 pixmap with the colour and uploads it to a texture. The pixmap is freed right
     * away because the texture holds its own copy, and the drawable stretches that pixel to any
     * size. The texture is kept in the skin under its GL handle, unique while it lives, so
     * skin.dispose() frees it.
     */
    private TextureRegionDrawable solid(Color color) {
        Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        p.setColor(color); p.fill();
        Texture t = new Texture(p);
        getSkin().add("solid-" + t.getTextureObjectHandle(), t);
        p.dispose();
        return new TextureRegionDrawable(new TextureRegion(t));
    }
}
