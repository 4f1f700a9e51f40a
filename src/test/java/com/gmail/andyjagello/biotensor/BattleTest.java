/*
 * Smoke-tests the battle simulator on the bot scripts packaged under assets/scripts. Each script
 * source is read once and turned into both a parsed program and a palette. Two bots then fight one
 * full run, and the resulting log and fighter state must show that damage was dealt. Malformed
 * sources must parse to null rather than throw.
 */
package com.gmail.andyjagello.biotensor;

import com.gmail.andyjagello.biotensor.sim.BattleSim;
import com.gmail.andyjagello.biotensor.sim.Evolution;
import com.gmail.andyjagello.biotensor.view.Palette;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class BattleTest {

    /**
     * The path is relative to the working directory, so the test must run from the project root. A
     * null program or palette fails here, with the bot's name as the message.
     */
    private static BattleSim.FighterSpec spec(String bot) throws Exception {
        String src = Files.readString(Path.of("assets/scripts/" + bot + ".hrc"));
        BattleSim.FighterSpec s = new BattleSim.FighterSpec();
        s.name = bot;
        s.program = Evolution.parseOrNull(src);
        s.palette = Palette.fromProgramSource(src);
        assertNotNull(s.program, bot);
        assertNotNull(s.palette, bot);
        return s;
    }

    @Test
    void packagedBotsFight() throws Exception {
        BattleSim sim = new BattleSim(spec("bot_aggressor"), spec("bot_duelist"));
        BattleSim.BattleLog log = sim.run();
        // Only the range of the winner index is checked, not which side won.
        assertTrue(log.winner >= -1 && log.winner <= 1);
        // Energy below 100 on both sides, together with a positive hit total, shows the fighters
        // actually struck each other.
        assertTrue(sim.first().energy < 100 && sim.second().energy < 100);
        assertTrue(sim.first().hits + sim.second().hits > 0);
        // The third bot is only checked to parse and yield a palette; it never fights.
        assertNotNull(spec("bot_turtler"));
    }

    @Test
    void brokenScriptDoesNotParse() {
        // The first source lacks the closing dot, and the second adds a character the lexer
        // rejects; both must give null.
        assertNull(Evolution.parseOrNull("~(sense_clock, strike_0, 1)"));
        assertNull(Evolution.parseOrNull("~(a, b) @"));
    }
}
