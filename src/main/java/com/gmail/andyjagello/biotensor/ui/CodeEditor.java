/*
 * Implements a scrolling, multi-line text editor as a scene2d actor, with colored tokens, mouse
 * and keyboard selection, clipboard, snapshot undo/redo, held-key repeat and an autocomplete
 * popup. The document is a list of lines that never becomes empty. The caret (caretLine, caretCol)
 * and the selection anchor (selLine, selCol) index into that list. Keys arrive through the actor's
 * own listener, or through externalKeyDown/externalKeyTyped when another actor has focus. Both
 * paths reach handleKey/handleTyped, and each edit runs pushUndo, then the change, then afterEdit.
 * computeStops splits each line into tokens exactly as drawLine does, so caret placement,
 * selection rectangles and click-to-column mapping line up with the drawn glyphs. The inner Popup
 * is a separate actor on the same stage; it reads the caret and lines of this editor and is
 * refreshed after every edit, or closed when no word is left before the caret.
 */
package com.gmail.andyjagello.biotensor.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

public class CodeEditor extends Actor {

    /**
     * Each token class in drawLine has its own public color; COLOR_SEL has partial alpha so text
     * under a selection stays readable.
     */
    public static final Color COLOR_BG = new Color(0.04f, 0.05f, 0.09f, 1f);
    public static final Color COLOR_TEXT = new Color(0.85f, 0.9f, 0.95f, 1f);
    public static final Color COLOR_COMMENT = new Color(0.45f, 0.6f, 0.5f, 1f);
    public static final Color COLOR_SYMBOL = new Color(0.9f, 0.5f, 1.0f, 1f);
    public static final Color COLOR_PUNCT = new Color(0.55f, 0.65f, 0.8f, 1f);
    public static final Color COLOR_NAME = new Color(0.4f, 0.9f, 1.0f, 1f);
    public static final Color COLOR_NUMBER = new Color(1.0f, 0.85f, 0.4f, 1f);
    public static final Color COLOR_SEL = new Color(0.2f, 0.4f, 0.7f, 0.45f);

    /**
     * PAD_LEFT is added to every column stop. PAD_TOP offsets the first row and is counted twice
     * (top and bottom) in maxScroll.
     */
    private static final float PAD_LEFT = 10f;
    private static final float PAD_TOP = 8f;
    /**
     * Both values are seconds, counted down in act by frame delta: the first repeat comes
     * REPEAT_DELAY after the key goes down, and later repeats come every REPEAT_INTERVAL.
     */
    private static final float REPEAT_DELAY = 0.4f;
    private static final float REPEAT_INTERVAL = 0.07f;

    private final BitmapFont font;
    /**
     * One layout is reused by textWidth and drawSpan, so each measurement overwrites the previous
     * one and its width must be read at once.
     */
    private final GlyphLayout layout = new GlyphLayout();
    /**
     * Lines are stored without separators and always hold at least one element; the constructor,
     * setText and applySnapshot guarantee this, and every lines.get(caretLine) relies on it.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Row pitch is 1.4 times the font's line height; for example, a font line height of 20 gives
     * rows 28 units apart.
     */
    private final float lineHeight;

    /**
     * caretCol is a character index in 0..length of the caret line, and clampCaret restores that
     * range after every change.
     */
    private int caretLine = 0;
    private int caretCol = 0;
    /**
     * caretBlink collects seconds only while the editor is drawn with focus, and the caret shows
     * during the first 0.6 s of each second. scrollOffset stays within 0..maxScroll().
     */
    private float caretBlink = 0f;
    private float scrollOffset = 0f;

    /**
     * The selection runs from this anchor to the caret; selActive with the anchor equal to the
     * caret counts as no selection.
     */
    private boolean selActive = false;
    private int selLine = 0;
    private int selCol = 0;

    /**
     * Each history entry is a full-text snapshot plus the caret position of that moment, and the
     * two deques of a pair are always pushed and popped together so they stay the same length.
     */
    private final Deque<String> undoText = new ArrayDeque<>();
    private final Deque<int[]> undoPos = new ArrayDeque<>();
    private final Deque<String> redoText = new ArrayDeque<>();
    private final Deque<int[]> redoPos = new ArrayDeque<>();

    /**
     * -1 means no key is being auto-repeated.
     */
    private int repeatKey = -1;
    private float repeatTimer = 0f;

    /**
     * Created lazily by openPopup and reused afterwards.
     */
    private Popup popup;

    /**
     * A 1x1 white texture that the batch tints, used to draw every filled rectangle; it is built
     * on first use.
     */
    private Texture pixelCache;

    /**
     * These hold the time (in seconds) and local position of the previous left click, used to
     * detect a double click.
     */
    private double lastClickTime = 0;
    private float lastClickX = -1, lastClickY = -1;

    /**
     * Starts with one empty line so the at-least-one-line rule holds from the beginning.
     */
    public CodeEditor(BitmapFont font) {
        this.font = font;
        this.lineHeight = font.getLineHeight() * 1.4f;
        lines.add("");

        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (button != Input.Buttons.LEFT) {
                    return false;
                }
                Stage stage = getStage();
                if (stage != null) {
                    stage.setKeyboardFocus(CodeEditor.this);
                }
                // The event time is in nanoseconds. A second click within 0.35 s and less than 4
                // units away on both axes counts as a double click; for example, clicks 0.2 s
                // apart at (100,50) and (102,51) qualify.
                double now = Gdx.input.getCurrentEventTime() / 1_000_000_000.0;
                boolean dbl = (now - lastClickTime) < 0.35
                        && Math.abs(x - lastClickX) < 4f && Math.abs(y - lastClickY) < 4f;
                lastClickTime = now;
                lastClickX = x;
                lastClickY = y;
                // The caret moves first so that selectWordAtCaret expands around the clicked
                // position; shift extends the selection from the existing anchor.
                placeCaret(x, y, Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                        || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT));
                if (dbl) {
                    selectWordAtCaret();
                }
                closePopup();
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // A drag always marks, so the selection grows from the anchor that touchDown
                // placed.
                placeCaret(x, y, true);
            }

            @Override
            public boolean scrolled(InputEvent event, float x, float y, float amountX, float amountY) {
                // Each scroll unit moves the view 20 units, and setScroll clamps the result to the
                // scrollable range.
                setScroll(scrollOffset - amountY * 20f);
                return true;
            }

            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Keys are handled here only while the editor has focus; externalKeyDown handles
                // the opposite case, so a key is never processed twice.
                if (getStage() != null && getStage().getKeyboardFocus() == CodeEditor.this) {
                    return handleKey(keycode);
                }
                return false;
            }

            @Override
            public boolean keyTyped(InputEvent event, char character) {
                if (getStage() != null && getStage().getKeyboardFocus() == CodeEditor.this) {
                    return handleTyped(character);
                }
                return false;
            }
        });
    }

    /**
     * An active selection whose anchor equals the caret is treated as empty.
     */
    public boolean hasSelection() {
        return selActive && (selLine != caretLine || selCol != caretCol);
    }

    /**
     * Returns {startLine, startCol, endLine, endCol} in document order, whichever end the caret is
     * on; for example, anchor (3,5) and caret (1,2) give {1,2,3,5}.
     */
    private int[] selBounds() {
        if (caretLine > selLine || (caretLine == selLine && caretCol >= selCol)) {
            return new int[]{selLine, selCol, caretLine, caretCol};
        }
        return new int[]{caretLine, caretCol, selLine, selCol};
    }

    public String selectedText() {
        if (!hasSelection()) {
            return "";
        }
        int[] b = selBounds();
        StringBuilder sb = new StringBuilder();
        // The first line is taken from the start column and the last line up to the end column,
        // with whole lines in between, joined by '\n' and with no trailing newline.
        for (int l = b[0]; l <= b[2]; l++) {
            int c0 = (l == b[0]) ? b[1] : 0;
            int c1 = (l == b[2]) ? b[3] : lines.get(l).length();
            sb.append(lines.get(l), c0, c1);
            if (l < b[2]) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Joins the text before the start on the first line with the text after the end on the last
     * line and drops the lines in between; for example, "abc","def" with selection (0,1)-(1,2)
     * becomes "af". Callers take the undo snapshot first.
     */
    private void deleteSelection() {
        int[] b = selBounds();
        String merged = lines.get(b[0]).substring(0, b[1]) + lines.get(b[2]).substring(b[3]);
        List<String> nl = new ArrayList<>();
        for (int i = 0; i < b[0]; i++) {
            nl.add(lines.get(i));
        }
        nl.add(merged);
        for (int i = b[2] + 1; i < lines.size(); i++) {
            nl.add(lines.get(i));
        }
        lines.clear();
        lines.addAll(nl);
        caretLine = b[0];
        caretCol = b[1];
        selActive = false;
        clampCaret();
    }

    /**
     * Expands left and right over identifier characters. If the caret touches no identifier,
     * nothing is selected; otherwise the anchor goes to the word start and the caret to its end.
     */
    private void selectWordAtCaret() {
        String line = lines.get(caretLine);
        int s = caretCol, e = caretCol;
        while (s > 0 && isIdChar(line.charAt(s - 1))) {
            s--;
        }
        while (e < line.length() && isIdChar(line.charAt(e))) {
            e++;
        }
        if (s == e) {
            return;
        }
        selActive = true;
        selLine = caretLine;
        selCol = s;
        caretCol = e;
    }

    /**
     * Puts the anchor at the document start and the caret at the end of the last line.
     */
    public void selectAll() {
        selActive = true;
        selLine = 0;
        selCol = 0;
        caretLine = lines.size() - 1;
        caretCol = lines.get(caretLine).length();
    }

    public void copy() {
        if (hasSelection()) {
            Gdx.app.getClipboard().setContents(selectedText());
        }
    }

    /**
     * The snapshot is taken before the deletion so undo brings the cut text back, and copy runs
     * first because deleteSelection clears the selection.
     */
    public void cut() {
        if (!hasSelection()) {
            return;
        }
        pushUndo();
        copy();
        deleteSelection();
        afterEdit();
    }

    public void paste() {
        String clip = Gdx.app.getClipboard().getContents();
        if (clip == null || clip.isEmpty()) {
            return;
        }
        pushUndo();
        if (hasSelection()) {
            deleteSelection();
        }
        // Converts CRLF and lone CR to LF, and the -1 limit keeps trailing empty pieces, so
        // "a\r\nb\n" becomes ["a","b",""]: a is inserted, then a line break, b, another break, and
        // an empty piece.
        String[] parts = clip.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                insertNewLine();
            }
            insertText(parts[i]);
        }
        afterEdit();
    }

    /**
     * Stores the text before the edit. History is capped at 60 snapshots by dropping the oldest,
     * and any new edit makes the redo history invalid, so it is cleared.
     */
    private void pushUndo() {
        undoText.addLast(getText());
        undoPos.addLast(new int[]{caretLine, caretCol});
        if (undoText.size() > 60) {
            undoText.removeFirst();
            undoPos.removeFirst();
        }
        redoText.clear();
        redoPos.clear();
    }

    /**
     * The current state goes onto the redo stack before the restore, so redo can return to it.
     */
    public void undo() {
        if (undoText.isEmpty()) {
            return;
        }
        redoText.addLast(getText());
        redoPos.addLast(new int[]{caretLine, caretCol});
        String txt = undoText.removeLast();
        int[] pos = undoPos.removeLast();
        applySnapshot(txt, pos);
    }

    public void redo() {
        if (redoText.isEmpty()) {
            return;
        }
        undoText.addLast(getText());
        undoPos.addLast(new int[]{caretLine, caretCol});
        String txt = redoText.removeLast();
        int[] pos = redoPos.removeLast();
        applySnapshot(txt, pos);
    }

    /**
     * Rebuilds the lines from the snapshot and restores its caret. afterEdit clamps the caret,
     * scrolls it into view and updates an open popup, and the selection is dropped because
     * selections are not saved in history.
     */
    private void applySnapshot(String txt, int[] pos) {
        lines.clear();
        String[] parts = txt.split("\n", -1);
        for (String p : parts) {
            lines.add(p);
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        caretLine = pos[0];
        caretCol = pos[1];
        selActive = false;
        afterEdit();
    }

    /**
     * Auto-repeat polls the real key state and stops as soon as the key is released. Holding LEFT
     * for about 0.6 s moves once on key-down, again at 0.4 s, then roughly every 0.07 s, subject
     * to frame timing.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        if (repeatKey == -1) {
            return;
        }
        if (!Gdx.input.isKeyPressed(repeatKey)) {
            repeatKey = -1;
            return;
        }
        repeatTimer -= delta;
        if (repeatTimer <= 0f) {
            repeatTimer = REPEAT_INTERVAL;
            applyKey(repeatKey);
        }
    }

    /**
     * Only navigation and deletion keys repeat here; printable characters arrive as keyTyped
     * events instead.
     */
    private static boolean isRepeatable(int keycode) {
        return keycode == Input.Keys.LEFT || keycode == Input.Keys.RIGHT
                || keycode == Input.Keys.UP || keycode == Input.Keys.DOWN
                || keycode == Input.Keys.BACKSPACE || keycode == Input.Keys.HOME
                || keycode == Input.Keys.END || keycode == Input.Keys.FORWARD_DEL;
    }

    /**
     * The scroll range is the content height (rows plus top and bottom padding) minus the actor's
     * height; for example, 50 rows of 28 in a 600-tall actor give 1400 + 16 - 600 = 816.
     */
    private float maxScroll() {
        return Math.max(0f, lines.size() * lineHeight + PAD_TOP * 2f - getHeight());
    }

    private void setScroll(float value) {
        scrollOffset = Math.max(0f, Math.min(maxScroll(), value));
    }

    /**
     * Returns the baseline of row i in local coordinates. Y grows upward, so later rows are lower,
     * and a larger scrollOffset moves every row up; the baseline sits 0.8 rows below the row's
     * top.
     */
    private float baselineY(int i) {
        return getHeight() - PAD_TOP - lineHeight * 0.8f - (i * lineHeight - scrollOffset);
    }

    private void ensureCaretVisible() {
        float viewH = getHeight() - PAD_TOP * 2f;
        if (viewH <= 0) {
            return;
        }
        float caretTop = caretLine * lineHeight;
        float caretBot = (caretLine + 1) * lineHeight;
        if (caretTop < scrollOffset) {
            setScroll(caretTop);
        } else if (caretBot > scrollOffset + viewH) {
            setScroll(caretBot - viewH);
        }
    }

    /**
     * DEL (127) also counts as space, so it is measured and skipped as whitespace.
     */
    private static boolean isSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == 127;
    }

    // x offset of every column, measured per token the same way drawLine lays them out
    private float[] computeStops(int lineIdx) {
        // Widths are measured per token, starting from the running cursor, because drawLine draws
        // each token separately; inside a token, column k is at the token start plus the width of
        // start..k. These branches must match drawLine's branches exactly, or the caret drifts
        // away from the glyphs.
        String line = lines.get(lineIdx);
        int n = line.length();
        float[] xs = new float[n + 1];
        // Everything from the first "//" to the end of the line is one comment span that is not
        // tokenized.
        int commentIdx = line.indexOf("//");
        int codeEnd = commentIdx >= 0 ? commentIdx : n;
        float cursor = 0f;
        int i = 0;
        while (i < codeEnd) {
            char c = line.charAt(i);
            int start = i;
            if (isSpace(c)) {
                while (i < codeEnd && isSpace(line.charAt(i))) {
                    i++;
                }
            } else if (c == '~' || c == '#' || c == '!' || c == '?'
                    || c == '(' || c == ')' || c == ',' || c == '.') {
                i++;
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < codeEnd && Character.isDigit(line.charAt(i + 1)))) {
                if (c == '-') {
                    i++;
                }
                while (i < codeEnd && Character.isDigit(line.charAt(i))) {
                    i++;
                }
                if (i + 1 < codeEnd && line.charAt(i) == '.' && Character.isDigit(line.charAt(i + 1))) {
                    i++;
                    while (i < codeEnd && Character.isDigit(line.charAt(i))) {
                        i++;
                    }
                }
            } else if (isIdChar(c)) {
                while (i < codeEnd && isIdChar(line.charAt(i))) {
                    i++;
                }
            } else {
                i++;
            }
            // xs has n+1 entries: xs[k] is the x offset of column k, and xs[n] is the end of the
            // line.
            xs[start] = cursor;
            for (int k = start + 1; k <= i; k++) {
                xs[k] = cursor + textWidth(line, start, k);
            }
            cursor = xs[i];
        }
        // The comment span is measured as one run, continuing from the cursor where the code part
        // ended.
        for (int k = codeEnd; k <= n; k++) {
            xs[k] = cursor + textWidth(line, codeEnd, k);
        }
        return xs;
    }

    /**
     * Clamps the column to a valid stop before adding the left padding.
     */
    private float caretXLocal(int lineIdx, int col) {
        float[] xs = computeStops(lineIdx);
        int c = Math.max(0, Math.min(col, xs.length - 1));
        return PAD_LEFT + xs[c];
    }

    /**
     * Returns the first column whose character midpoint lies right of x, which gives the nearest
     * boundary. For example, stops 0,10,20 and a target of 14 pass the midpoint 5 and stop at 15,
     * giving column 1; past every midpoint the result is the line end.
     */
    private int colFromX(int lineIdx, float x) {
        float[] xs = computeStops(lineIdx);
        float target = x - PAD_LEFT;
        for (int col = 0; col < xs.length - 1; col++) {
            float mid = 0.5f * (xs[col] + xs[col + 1]);
            if (target < mid) {
                return col;
            }
        }
        return xs.length - 1;
    }

    private boolean shiftHeld() {
        return Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
    }

    private boolean ctrlHeld() {
        return Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
    }

    /**
     * Order matters: an open popup takes navigation and accept keys first, then ctrl shortcuts,
     * then repeatable keys, then Tab and Enter. Returning false leaves the key to other listeners.
     */
    private boolean handleKey(int keycode) {
        if (popup != null && popup.isOpen() && popup.keyDown(keycode)) {
            return true;
        }

        // With ctrl held, every key not listed is reported unhandled, even one that would
        // otherwise repeat or edit.
        if (ctrlHeld()) {
            switch (keycode) {
                case Input.Keys.A:
                    selectAll();
                    return true;
                case Input.Keys.C:
                    copy();
                    return true;
                case Input.Keys.X:
                    cut();
                    return true;
                case Input.Keys.V:
                    paste();
                    return true;
                case Input.Keys.Z:
                    undo();
                    return true;
                case Input.Keys.Y:
                    redo();
                    return true;
                case Input.Keys.SPACE:
                case Input.Keys.ENTER:
                    openPopup();
                    return true;
                default:
                    return false;
            }
        }

        // The key acts at once and then arms the repeat state that act counts down.
        if (isRepeatable(keycode)) {
            applyKey(keycode);
            repeatKey = keycode;
            repeatTimer = REPEAT_DELAY;
            return true;
        }

        switch (keycode) {
            case Input.Keys.TAB:
                pushUndo();
                if (hasSelection()) {
                    deleteSelection();
                }
                // Tab inserts four spaces, never a tab character, replacing any selection.
                insertText("    ");
                afterEdit();
                return true;
            case Input.Keys.SPACE:
                if (ctrlHeld()) {
                    openPopup();
                    return true;
                }
                return false;
            case Input.Keys.ENTER:
                if (ctrlHeld()) {
                    openPopup();
                    return true;
                }
                // Enter replaces any selection and then splits the line at the caret.
                pushUndo();
                if (hasSelection()) {
                    deleteSelection();
                }
                insertNewLine();
                afterEdit();
                return true;
            default:
                return false;
        }
    }

    /**
     * Called both from handleKey and from act's repeat. Shift is read on each call, so releasing
     * shift during a repeat stops extending the selection.
     */
    private void applyKey(int keycode) {
        boolean mark = shiftHeld();
        switch (keycode) {
            case Input.Keys.LEFT:
                moveCaret(-1, 0, mark);
                break;
            case Input.Keys.RIGHT:
                moveCaret(1, 0, mark);
                break;
            case Input.Keys.UP:
                moveCaret(0, -1, mark);
                break;
            case Input.Keys.DOWN:
                moveCaret(0, 1, mark);
                break;
            case Input.Keys.HOME:
                beginMark(mark);
                caretCol = 0;
                ensureCaretVisible();
                break;
            case Input.Keys.END:
                beginMark(mark);
                caretCol = lines.get(caretLine).length();
                ensureCaretVisible();
                break;
            case Input.Keys.BACKSPACE:
                pushUndo();
                if (hasSelection()) {
                    deleteSelection();
                } else {
                    deleteBack();
                }
                afterEdit();
                break;
            case Input.Keys.FORWARD_DEL:
                pushUndo();
                if (hasSelection()) {
                    deleteSelection();
                } else {
                    deleteForward();
                }
                afterEdit();
                break;
            default:
                break;
        }
        // Plain navigation collapses the selection; the deletion keys are excluded so the deletion
        // path alone decides the selection state.
        if (keycode != Input.Keys.BACKSPACE && keycode != Input.Keys.FORWARD_DEL && !mark) {
            selActive = false;
        }
    }

    /**
     * With shift, the anchor is set only when a selection starts, so successive shifted moves keep
     * the first anchor; without shift the selection is dropped.
     */
    private void beginMark(boolean mark) {
        if (mark) {
            if (!selActive) {
                selActive = true;
                selLine = caretLine;
                selCol = caretCol;
            }
        } else {
            selActive = false;
        }
    }

    /**
     * Newline and carriage return are reported handled because line breaks come through ENTER in
     * handleKey.
     */
    private boolean handleTyped(char character) {
        if (character == '\n' || character == '\r') {
            return true;
        }
        // Control characters, DEL, characters typed with ctrl (those chords belong to handleKey)
        // and the no-break space are consumed without inserting anything.
        if (character < 32 || character == 127) {
            return true;
        }
        if (ctrlHeld()) {
            return true;
        }
        if (character == '\u00A0') {
            return true;
        }
        pushUndo();
        if (hasSelection()) {
            deleteSelection();
        }
        insertText(String.valueOf(character));
        afterEdit();
        // The popup opens by itself once an identifier character makes the word before the caret
        // at least 2 characters long; for example, typing "b" after "a" opens it.
        if (isIdChar(character) && wordPrefix().length() >= 2) {
            openPopup();
        }
        return true;
    }

    /**
     * Lets a host forward keys while another actor has focus. When the editor itself has focus
     * this returns false, because its own listener already handled the key.
     */
    public boolean externalKeyDown(int keycode) {
        if (getStage() != null && getStage().getKeyboardFocus() == this) {
            return false;
        }
        return handleKey(keycode);
    }

    public boolean externalKeyTyped(char character) {
        if (getStage() != null && getStage().getKeyboardFocus() == this) {
            return false;
        }
        return handleTyped(character);
    }

    /**
     * Replaces the whole document and resets caret, selection, scroll, key repeat and popup. It
     * also clears both histories, so undo cannot return to the previous document; the -1 split
     * keeps a trailing empty line.
     */
    public void setText(String text) {
        lines.clear();
        String[] parts = text.split("\n", -1);
        for (String p : parts) {
            lines.add(p);
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        caretLine = 0;
        caretCol = 0;
        selActive = false;
        scrollOffset = 0f;
        repeatKey = -1;
        undoText.clear();
        undoPos.clear();
        redoText.clear();
        redoPos.clear();
        closePopup();
    }

    /**
     * Joins the lines with '\n', the inverse of setText's split, so setText(getText()) reproduces
     * the same lines.
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lines.get(i));
        }
        return sb.toString();
    }

    /**
     * The line is clamped first because the column limit depends on that line's length.
     */
    private void clampCaret() {
        if (caretLine < 0) {
            caretLine = 0;
        }
        if (caretLine >= lines.size()) {
            caretLine = lines.size() - 1;
        }
        int len = lines.get(caretLine).length();
        if (caretCol < 0) {
            caretCol = 0;
        }
        if (caretCol > len) {
            caretCol = len;
        }
    }

    /**
     * A vertical move changes the line and clamps the column to the new line's length, without
     * remembering the earlier column. A horizontal move wraps: left at column 0 goes to the end of
     * the previous line, right at the end goes to the start of the next, and the document edges
     * stop movement.
     */
    private void moveCaret(int dx, int dy, boolean mark) {
        beginMark(mark);
        if (dy != 0) {
            caretLine += dy;
            clampCaret();
        } else {
            caretCol += dx;
            if (caretCol < 0) {
                if (caretLine > 0) {
                    caretLine--;
                    caretCol = lines.get(caretLine).length();
                } else {
                    caretCol = 0;
                }
            } else if (caretCol > lines.get(caretLine).length()) {
                if (caretLine < lines.size() - 1) {
                    caretLine++;
                    caretCol = 0;
                } else {
                    caretCol = lines.get(caretLine).length();
                }
            }
        }
        ensureCaretVisible();
    }

    private void placeCaret(float x, float y, boolean mark) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        beginMark(mark);
        caretLine = (int) Math.floor((getHeight() - PAD_TOP - y + scrollOffset) / lineHeight);
        clampCaret();
        caretCol = colFromX(caretLine, x);
        clampCaret();
        ensureCaretVisible();
    }

    /**
     * Inserts at the caret and moves the caret past the inserted text. The text must not contain
     * line breaks; paste splits multi-line text itself.
     */
    private void insertText(String s) {
        String line = lines.get(caretLine);
        lines.set(caretLine, line.substring(0, caretCol) + s + line.substring(caretCol));
        caretCol += s.length();
        clampCaret();
    }

    /**
     * Text after the caret moves to a new line inserted below, and the caret goes to that line's
     * start.
     */
    private void insertNewLine() {
        String line = lines.get(caretLine);
        String tail = line.substring(caretCol);
        lines.set(caretLine, line.substring(0, caretCol));
        caretLine++;
        lines.add(caretLine, tail);
        caretCol = 0;
        clampCaret();
        ensureCaretVisible();
    }

    /**
     * At column 0 this joins the line onto the previous one and puts the caret at the old end of
     * that line; at the document start it does nothing.
     */
    private void deleteBack() {
        String line = lines.get(caretLine);
        if (caretCol > 0) {
            lines.set(caretLine, line.substring(0, caretCol - 1) + line.substring(caretCol));
            caretCol--;
        } else if (caretLine > 0) {
            int prevLen = lines.get(caretLine - 1).length();
            lines.set(caretLine - 1, lines.get(caretLine - 1) + line);
            lines.remove(caretLine);
            caretLine--;
            caretCol = prevLen;
        }
        clampCaret();
    }

    /**
     * At the end of a line this pulls the next line up; the caret stays where it is.
     */
    private void deleteForward() {
        String line = lines.get(caretLine);
        if (caretCol < line.length()) {
            lines.set(caretLine, line.substring(0, caretCol) + line.substring(caretCol + 1));
        } else if (caretLine < lines.size() - 1) {
            lines.set(caretLine, line + lines.get(caretLine + 1));
            lines.remove(caretLine + 1);
        }
        clampCaret();
    }

    /**
     * Common last step of every edit; the scroll is clamped to the new line count, an open popup
     * is refreshed so its suggestions follow the changed word before the caret, and closed when
     * no word is left before the caret.
     */
    private void afterEdit() {
        clampCaret();
        setScroll(scrollOffset);
        ensureCaretVisible();
        if (popup != null && popup.isOpen()) {
            // A word ended by a space or other non-identifier character closes the popup.
            if (wordPrefix().isEmpty()) popup.close(); else popup.refresh();
        }
    }

    /**
     * Returns the identifier characters directly left of the caret, or an empty string when the
     * caret follows a non-identifier character.
     */
    private String wordPrefix() {
        String line = lines.get(caretLine);
        int start = caretCol;
        while (start > 0 && isIdChar(line.charAt(start - 1))) {
            start--;
        }
        return line.substring(start, caretCol);
    }

    private static boolean isIdChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * close removes the popup from the stage, so it is added back here. refresh then decides
     * whether the popup stays open.
     */
    public void openPopup() {
        if (popup == null) {
            popup = new Popup();
        }
        if (getStage() != null && popup.getStage() == null) {
            getStage().addActor(popup);
        }
        popup.refresh();
    }

    public void closePopup() {
        if (popup != null) {
            popup.close();
        }
    }

    /**
     * Collects every distinct run of identifier characters in the document, sorted and with
     * duplicates removed by the TreeSet; digit-only runs count too.
     */
    private List<String> collectSymbols() {
        TreeSet<String> set = new TreeSet<>();
        for (String line : lines) {
            int i = 0;
            while (i < line.length()) {
                char c = line.charAt(i);
                if (isIdChar(c)) {
                    int start = i;
                    while (i < line.length() && isIdChar(line.charAt(i))) {
                        i++;
                    }
                    set.add(line.substring(start, i));
                } else {
                    i++;
                }
            }
        }
        return new ArrayList<>(set);
    }

    /**
     * Fixed templates offered after the document's symbols, filtered by the current prefix.
     */
    private static final String[] SNIPPETS = {
        "~name(a, b, 0.5).", "~(a, b).", "#layer(a, b).", "~name(0.5).",
        "!~name.", "!~(a, b).", "?~name.", "?name.", "~name(a, target, 0.9).",
        "~veto(a, b, target, 0.9, -0.9).", "~latch(set, reset, mem).",
        "~halfcenter(a, b)."
    };

    /**
     * A suggestion list of at most 8 rows, drawn as a sibling actor on the editor's stage. Its
     * keys come through the editor's handleKey, and clicks come through its own listener.
     */
    private class Popup extends Actor {

        private final List<String> items = new ArrayList<>();
        private int selected = 0;
        private boolean open = false;
        private final float itemH = 22f;
        private final float popupWidth = 280f;

        Popup() {
            addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Rows are counted down from the top edge; for example, with 2 items (height
                    // 50), y 30 gives (50-30)/22 = 0.9, so row 0. Clicks outside any row are
                    // ignored but still consumed.
                    int idx = (int) ((getHeight() - y) / itemH);
                    if (idx >= 0 && idx < items.size()) {
                        apply(idx);
                    }
                    return true;
                }
            });
        }

        boolean isOpen() {
            return open;
        }

        /**
         * Removing the popup from the stage stops drawing and input until openPopup or refresh
         * adds it back.
         */
        void close() {
            open = false;
            remove();
        }

        /**
         * Rebuilds the list from the prefix at the caret, so it must run after every edit.
         */
        void refresh() {
            String prefix = wordPrefix();
            items.clear();
            for (String s : collectSymbols()) {
                // The word already typed is not offered; with prefix "ab" and symbols
                // "ab","abc","abd", only "abc" and "abd" appear. Snippets are all listed when the
                // prefix is empty.
                if (s.startsWith(prefix) && !s.equals(prefix)) {
                    items.add(s);
                }
            }
            for (String s : SNIPPETS) {
                if (prefix.isEmpty() || s.startsWith(prefix)) {
                    items.add(s);
                }
            }
            // Symbols come first, so snippets are the first dropped when the list exceeds 8; an
            // empty list closes the popup.
            while (items.size() > 8) {
                items.remove(items.size() - 1);
            }
            if (items.isEmpty()) {
                close();
                return;
            }
            if (selected >= items.size()) {
                selected = 0;
            }
            open = true;
            setSize(popupWidth, items.size() * itemH + 6f);
            if (getStage() == null && CodeEditor.this.getStage() != null) {
                CodeEditor.this.getStage().addActor(this);
            }
            positionAtCaret();
        }

        void positionAtCaret() {
            if (!open || getStage() == null) {
                return;
            }
            float cx = caretXLocal(caretLine, caretCol);
            float cy = baselineY(caretLine);
            Vector2 v = new Vector2(cx, cy);
            CodeEditor.this.localToStageCoordinates(v);
            float px = v.x;
            // The popup is placed 4 units below the caret baseline in stage coordinates, or moved
            // above the caret row when it would fall within 4 units of the stage bottom; toFront
            // draws it over the editor.
            float py = v.y - getHeight() - 4f;
            if (py < 4f) {
                py = v.y + lineHeight;
            }
            setPosition(px, py);
            toFront();
        }

        boolean keyDown(int keycode) {
            if (!open) {
                return false;
            }
            switch (keycode) {
                case Input.Keys.UP:
                    // Up and down wrap around; with 3 items, UP from 0 gives (0+3-1)%3 = 2. Keys
                    // not listed return false so the editor handles them.
                    selected = (selected + items.size() - 1) % items.size();
                    return true;
                case Input.Keys.DOWN:
                    selected = (selected + 1) % items.size();
                    return true;
                case Input.Keys.ENTER:
                case Input.Keys.TAB:
                    apply(selected);
                    return true;
                case Input.Keys.ESCAPE:
                    close();
                    return true;
                default:
                    return false;
            }
        }

        void apply(int idx) {
            String item = items.get(idx);
            String prefix = wordPrefix();
            pushUndo();
            // Removes the typed prefix one character at a time and inserts the whole item, all
            // under one undo snapshot, so one undo restores the prefix.
            for (int i = 0; i < prefix.length(); i++) {
                deleteBack();
            }
            insertText(item);
            close();
            // Focus returns to the editor so the following keys reach its listener.
            if (CodeEditor.this.getStage() != null) {
                CodeEditor.this.getStage().setKeyboardFocus(CodeEditor.this);
            }
        }

        /**
         * Draws the panel, then a highlight on the selected row, then each item's text from the
         * top down.
         */
        @Override
        public void draw(Batch batch, float parentAlpha) {
            if (!open) {
                return;
            }
            float ox = getX(), oy = getY();
            batch.setColor(0.08f, 0.1f, 0.16f, 0.97f * parentAlpha);
            batch.draw(pixel(), ox, oy, getWidth(), getHeight());
            for (int i = 0; i < items.size(); i++) {
                float y = oy + getHeight() - (i + 1) * itemH;
                if (i == selected) {
                    batch.setColor(0.2f, 0.4f, 0.7f, 0.6f * parentAlpha);
                    batch.draw(pixel(), ox, y, getWidth(), itemH);
                }
                batch.setColor(Color.WHITE);
                font.draw(batch, items.get(i), ox + 8f, y + itemH - 6f);
            }
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * The texture is built once and reused by every rectangle in both draw methods.
     */
    private Texture pixel() {
        if (pixelCache == null) {
            Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            p.setColor(1f, 1f, 1f, 1f);
            p.fill();
            pixelCache = new Texture(p);
            p.dispose();
        }
        return pixelCache;
    }

    /**
     * Leaving the stage, which stage.dispose() also does, frees the pixel; pixel() builds it again
     * if the editor is drawn later.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage == null && pixelCache != null) {
            pixelCache.dispose();
            pixelCache = null;
        }
    }

    /**
     * Measures s[start,end) on one line without wrapping; an empty range returns 0 without
     * touching the shared layout.
     */
    private float textWidth(String s, int start, int end) {
        if (start >= end) {
            return 0;
        }
        layout.setText(font, s, start, end, Color.WHITE, 0, Align.left, false, null);
        return layout.width;
    }

    /**
     * The layout takes the batch's current color, so the setColor call just before drawSpan
     * decides the token's color.
     */
    private void drawSpan(Batch batch, String s, int start, int end, float x, float y) {
        if (start >= end) {
            return;
        }
        layout.setText(font, s, start, end, batch.getColor(), 0, Align.left, false, null);
        font.draw(batch, layout, x, y);
    }

    /**
     * Paints in layers: background, current-row highlight, selection, text, then caret, so the
     * selection lies under the text and the caret above it. Rows whose baseline lies outside
     * [-lineHeight, h+lineHeight] are skipped.
     */
    @Override
    public void draw(Batch batch, float parentAlpha) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float ox = getX(), oy = getY();

        batch.setColor(COLOR_BG);
        batch.draw(pixel(), ox, oy, w, h);

        boolean focused = getStage() != null && getStage().getKeyboardFocus() == this;
        float caretBase = baselineY(caretLine);
        // The current-row highlight is shown only with focus and only when the caret row is near
        // the visible area.
        if (focused && caretBase > -lineHeight && caretBase < h + lineHeight) {
            batch.setColor(1f, 1f, 1f, 0.06f * parentAlpha);
            batch.draw(pixel(), ox, oy + caretBase - lineHeight + font.getLineHeight() * 0.3f, w, lineHeight);
        }

        // Each selected line gets a rectangle between the same stops used for the text. Middle
        // lines are covered to the end of their text, not to the actor's width, and an empty line
        // gets no rectangle because x1 equals x0.
        if (hasSelection()) {
            int[] b = selBounds();
            for (int l = b[0]; l <= b[2]; l++) {
                float base = baselineY(l);
                if (base < -lineHeight || base > h + lineHeight) {
                    continue;
                }
                float[] xs = computeStops(l);
                int c0 = (l == b[0]) ? b[1] : 0;
                int c1 = (l == b[2]) ? b[3] : lines.get(l).length();
                // Columns are clamped to the last stop so a stale bound cannot index past the
                // array.
                c0 = Math.min(c0, xs.length - 1);
                c1 = Math.min(c1, xs.length - 1);
                float x0 = PAD_LEFT + xs[c0];
                float x1 = PAD_LEFT + xs[c1];
                if (x1 > x0) {
                    batch.setColor(COLOR_SEL);
                    batch.draw(pixel(), ox + x0, oy + base - font.getLineHeight() * 0.8f, x1 - x0, lineHeight * 0.9f);
                }
            }
        }

        for (int i = 0; i < lines.size(); i++) {
            float base = baselineY(i);
            if (base < -lineHeight || base > h + lineHeight) {
                continue;
            }
            drawLine(batch, lines.get(i), ox + PAD_LEFT, oy + base);
        }

        if (focused) {
            caretBlink += Gdx.graphics.getDeltaTime();
            // The blink timer advances only on frames drawn with focus; the caret is a bar 2 units
            // wide.
            if ((caretBlink % 1.0) < 0.6 && caretBase > -lineHeight && caretBase < h + lineHeight) {
                float cx = caretXLocal(caretLine, caretCol);
                batch.setColor(0.9f, 0.95f, 1f, parentAlpha);
                batch.draw(pixel(), ox + cx, oy + caretBase - font.getLineHeight() * 0.8f, 2f, lineHeight * 0.85f);
            }
        }
        // The batch color is reset so actors drawn later are not tinted.
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws one line token by token, setting the color before each span and advancing the cursor
     * by that span's width. prevSig remembers the last symbol or punctuation mark and is reset to
     * 0 by numbers and identifiers.
     */
    private void drawLine(Batch batch, String line, float x, float y) {
        int commentIdx = line.indexOf("//");
        int codeEnd = commentIdx >= 0 ? commentIdx : line.length();
        float cursor = x;
        char prevSig = 0;
        int i = 0;
        while (i < codeEnd) {
            char c = line.charAt(i);

            // Whitespace is skipped and only advances the cursor; it leaves prevSig unchanged, so
            // in "~ foo" the identifier is still colored as a name.
            if (isSpace(c)) {
                int start = i;
                while (i < codeEnd && isSpace(line.charAt(i))) {
                    i++;
                }
                cursor += textWidth(line, start, i);
                continue;
            }

            // These four characters use the symbol color and become prevSig for the next
            // identifier.
            if (c == '~' || c == '#' || c == '!' || c == '?') {
                float wSpan = textWidth(line, i, i + 1);
                batch.setColor(COLOR_SYMBOL);
                drawSpan(batch, line, i, i + 1, cursor, y);
                cursor += wSpan;
                prevSig = c;
                i++;
                continue;
            }

            if (c == '(' || c == ')' || c == ',' || c == '.') {
                float wSpan = textWidth(line, i, i + 1);
                batch.setColor(COLOR_PUNCT);
                drawSpan(batch, line, i, i + 1, cursor, y);
                cursor += wSpan;
                prevSig = c;
                i++;
                continue;
            }

            // The number rule here must stay the same as computeStops' rule, so stops and drawn
            // glyphs match.
            if (Character.isDigit(c) || (c == '-' && i + 1 < codeEnd && Character.isDigit(line.charAt(i + 1)))) {
                int start = i;
                if (c == '-') {
                    i++;
                }
                while (i < codeEnd && Character.isDigit(line.charAt(i))) {
                    i++;
                }
                if (i + 1 < codeEnd && line.charAt(i) == '.' && Character.isDigit(line.charAt(i + 1))) {
                    i++;
                    while (i < codeEnd && Character.isDigit(line.charAt(i))) {
                        i++;
                    }
                }
                float wSpan = textWidth(line, start, i);
                batch.setColor(COLOR_NUMBER);
                drawSpan(batch, line, start, i, cursor, y);
                cursor += wSpan;
                prevSig = 0;
                continue;
            }

            if (isIdChar(c)) {
                int start = i;
                while (i < codeEnd && isIdChar(line.charAt(i))) {
                    i++;
                }
                float wSpan = textWidth(line, start, i);
                // An identifier is colored as a name only right after '~', '#' or '!'; "~foo" is a
                // name, while "?foo" and "(foo" use the plain text color.
                boolean isName = (prevSig == '~' || prevSig == '#' || prevSig == '!');
                batch.setColor(isName ? COLOR_NAME : COLOR_TEXT);
                drawSpan(batch, line, start, i, cursor, y);
                cursor += wSpan;
                prevSig = 0;
                continue;
            }

            float wSpan = textWidth(line, i, i + 1);
            batch.setColor(COLOR_TEXT);
            drawSpan(batch, line, i, i + 1, cursor, y);
            cursor += wSpan;
            prevSig = c;
            i++;
        }

        // The comment is drawn as one span after the code, at the position where the code ended.
        if (commentIdx >= 0) {
            float wSpan = textWidth(line, commentIdx, line.length());
            batch.setColor(COLOR_COMMENT);
            drawSpan(batch, line, commentIdx, line.length(), cursor, y);
            cursor += wSpan;
        }
        batch.setColor(Color.WHITE);
    }
}
