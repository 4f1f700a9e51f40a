/*
 * Tests the task registry's custom tasks: saving, validating, deleting and reloading from the game
 * folder. Before each test, the headless backend wipes that folder and the registry reloads. So
 * every test starts with no custom files, and the registry's contents must be reloaded to pick up
 * changes on disk. Validation failures come back as message strings and successes as null, so each
 * test checks messages directly and then checks whether the task is listed.
 */
package com.gmail.andyjagello.biotensor;

import com.badlogic.gdx.Gdx;
import com.gmail.andyjagello.biotensor.tasks.JsonCheck;
import com.gmail.andyjagello.biotensor.tasks.JsonTask;
import com.gmail.andyjagello.biotensor.tasks.Task;
import com.gmail.andyjagello.biotensor.tasks.TaskRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TaskRegistryTest {

    @BeforeEach
    void setUp() {
        Headless.start();
        TaskRegistry.load();
    }

    /**
     * Builds a minimal definition with only id and title; checks stay unset unless a test adds
     * them.
     */
    private static JsonTask def(String id, String title) {
        JsonTask d = new JsonTask();
        d.id = id;
        d.title = title;
        return d;
    }

    /**
     * Scans the full registry list, so it sees any task whatever its source.
     */
    private static boolean listed(String id) {
        for (Task t : TaskRegistry.all()) if (t.id.equals(id)) return true;
        return false;
    }

    @Test
    void saveThenDeleteCustomTask() {
        assertNull(TaskRegistry.saveCustom(def("t1", "Связь")));
        assertTrue(listed("t1"));
        assertTrue(TaskRegistry.isCustom("t1"));
        assertNull(TaskRegistry.deleteCustom("t1"));
        // Deleting removes the file custom_t1.json from the tasks folder, not just the in-memory
        // entry.
        assertFalse(Gdx.files.external(".biotensor/tasks/custom_t1.json").exists());
        assertFalse(listed("t1"));
        // A reload proves the deletion persisted on disk.
        TaskRegistry.load();
        assertFalse(listed("t1"));
    }

    @Test
    void invalidDefinitionsAreRefused() {
        // An id made only of spaces is treated as missing.
        assertEquals("задача без id", TaskRegistry.saveCustom(def(" ", "x")));
        assertEquals("задача 't2' без заголовка", TaskRegistry.saveCustom(def("t2", "")));
        JsonTask d = def("t3", "x");
        d.checks = new JsonCheck[] { new JsonCheck() };
        // A check with no type is refused, and the error names its index in the array.
        assertEquals("задача 't3': check[0] без type", TaskRegistry.saveCustom(d));
        // A refused definition is never added to the registry.
        assertFalse(listed("t3"));
    }

    @Test
    void brokenFileIsReportedAndOthersLoad() {
        assertNull(TaskRegistry.saveCustom(def("ok", "Годная")));
        // The malformed JSON is written straight to disk, bypassing validation, so only load can
        // catch it.
        Gdx.files.external(".biotensor/tasks/broken.json").writeString("[{ id: ", false, "UTF-8");
        TaskRegistry.load();
        assertTrue(listed("ok"));
        // The bad file yields exactly one error, prefixed with its file name, while the valid
        // custom task still loads.
        assertEquals(1, TaskRegistry.getLoadErrors().size());
        assertTrue(TaskRegistry.getLoadErrors().get(0).startsWith("broken.json: "));
    }
}
