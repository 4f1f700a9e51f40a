/*
 * Drives the code editor through its external key hooks to check how autocompletion interacts with
 * space and Enter. It runs under the headless backend with a stub GL, so a font can be built
 * without a window.
 */
package com.gmail.andyjagello.biotensor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.gmail.andyjagello.biotensor.ui.CodeEditor;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.*;

class CodeEditorTest {

    private static void type(CodeEditor e, String text) {
        for (char c : text.toCharArray()) e.externalKeyTyped(c);
    }

    @Test
    void spaceClosesThePopupAndEnterBreaksTheLine() {
        Headless.start();
        // у headless нет GL: текстура шрифта получает пустые ответы
        Gdx.gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                (proxy, m, args) -> m.getReturnType() == int.class ? 0
                        : m.getReturnType() == boolean.class ? (Object) false : null);
        // The editor needs a real BitmapFont, which only loads because the proxy above answers
        // every GL call with 0, false or null.
        CodeEditor e = new CodeEditor(new BitmapFont());
        type(e, "abc. ab");            // «ab» открывает подсказку «abc»
        type(e, " ");
        e.externalKeyDown(Input.Keys.ENTER);
        // The line keeps the typed "ab" and does not expand it to "abc": the space closed the
        // popup without accepting it, so Enter then inserts a newline instead.
        assertEquals("abc. ab \n", e.getText());
    }
}
