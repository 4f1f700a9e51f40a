/*
 * Mouse hover helpers for scene2d: the cursor is tested against actor bounds after flipping input
 * y into the stage's upward axis. updateScrollFocus hands stage scroll focus to the first visible
 * scrollable under the cursor, while hoverScroll moves the first visible pane under the cursor by
 * a fraction of its range.
 */
package com.gmail.andyjagello.biotensor.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

/**
 * Мелочи ввода. ScrollPane крутится колесом, только если он в scroll-фокусе
 * stage, поэтому каждый кадр ставим scroll-фокус на прокручиваемый актор под курсором.
 */
public final class UiUtil {
    private UiUtil() {}

    public static void updateScrollFocus(Stage stage, Actor... scrollables) {
        if (stage == null) return;
        float mx = Gdx.input.getX();
        // Input y grows downward and stage y upward, so it is flipped against the stage height.
        float my = stage.getHeight() - Gdx.input.getY();
        Actor hit = null;
        for (Actor a : scrollables) {
            // Hidden actors and those on another stage are skipped; the first match in argument
            // order wins.
            if (a == null || !a.isVisible() || a.getStage() != stage) continue;
            if (mx >= a.getX() && mx <= a.getX() + a.getWidth()
                    && my >= a.getY() && my <= a.getY() + a.getHeight()) { hit = a; break; }
        }
        // With nothing under the cursor, hit is null and focus is cleared; it is set only when it
        // changes.
        if (stage.getScrollFocus() != hit) stage.setScrollFocus(hit);
    }

    /** Прокрутка pane под курсором на amountY * 0.08 доли высоты.
     *  Возвращает true, если сдвинули какой-то pane. */
    public static boolean hoverScroll(Stage stage, float amountY, ScrollPane... panes) {
        if (stage == null) return false;
        float mx = Gdx.input.getX();
        float my = stage.getHeight() - Gdx.input.getY();
        for (ScrollPane p : panes) {
            if (p == null || !p.isVisible() || p.getStage() != stage) continue;
            if (mx >= p.getX() && mx <= p.getX() + p.getWidth()
                    && my >= p.getY() && my <= p.getY() + p.getHeight()) {
                float cur = p.getScrollPercentY();
                // Each unit of amountY moves 8% of the scroll range; cur 0.95 with amountY 1 gives
                // 1.03, clamped to 1.
                float next = cur + amountY * 0.08f;
                p.setScrollPercentY(next < 0 ? 0 : (next > 1 ? 1 : next));
                return true;
            }
        }
        return false;
    }
}
