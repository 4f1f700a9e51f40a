/*
 * Tests registering, logging out and logging back in through the profile store, against a profile
 * folder emptied before each test.
 */
package com.gmail.andyjagello.biotensor;

import com.gmail.andyjagello.biotensor.player.ProfileStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProfileStoreTest {

    /**
     * Clearing the game folder first keeps the callsign free for registration on every run.
     */
    @BeforeEach
    void setUp() { Headless.start(); }

    @Test
    void registerThenLogin() {
        assertNull(ProfileStore.create("Нейро_1", "пароль"));
        assertEquals("Нейро_1", ProfileStore.current().callsign);
        assertTrue(ProfileStore.list().contains("Нейро_1"));
        assertNotNull(ProfileStore.create("Нейро_1", "другой"));   // позывной занят
        ProfileStore.logout();
        // A wrong password returns the message text and leaves no profile logged in.
        assertEquals("Неверный пароль.", ProfileStore.login("Нейро_1", "ошибка"));
        assertNull(ProfileStore.current());
        // Surrounding spaces on the callsign are ignored at login.
        assertNull(ProfileStore.login(" Нейро_1 ", "пароль"));
        // Registration, a failed login and a successful login together leave the count at 2.
        assertEquals(2, ProfileStore.current().sessions);
    }
}
