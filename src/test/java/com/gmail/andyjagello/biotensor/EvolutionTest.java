/*
 * Tests how a genome's career score accumulates across generations, and how the evolution screen's
 * halls record genomes. The first test evaluates a small seeded population, breeds the next
 * generation and evaluates it again. The second test reaches the screen's private population and
 * hall-update method by reflection. It runs the update twice for one genome and checks that both
 * the session hall and the profile's stored hall hold a single entry for it.
 */
package com.gmail.andyjagello.biotensor;

import com.gmail.andyjagello.biotensor.player.PlayerProfile;
import com.gmail.andyjagello.biotensor.screens.EvolutionScreen;
import com.gmail.andyjagello.biotensor.sim.Evolution;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class EvolutionTest {

    @Test
    void careerSumsScoresAcrossGenerations() {
        Random rnd = new Random(5);
        List<Evolution.Genome> pop = new ArrayList<>();
        for (int i = 0; i < 4; i++) pop.add(Evolution.random(rnd));
        // Fixed seeds make the pairing and scores repeatable from run to run.
        Evolution.evaluatePaired(pop, rnd, 5);
        List<Evolution.Genome> next = Evolution.nextGeneration(pop, rnd, 0.35, 0.5);
        // The test relies on index 0 of the next generation being the elite carried over from the
        // evaluated population.
        Evolution.Genome elite = next.get(0);
        double first = elite.fitness;
        // After one evaluation, career equals that evaluation's fitness.
        assertEquals(first, elite.career, 1e-9);
        Evolution.evaluatePaired(next, rnd, 5);
        // After the second evaluation, career is the old fitness plus the new one, so career is
        // cumulative while fitness holds only the latest score.
        assertEquals(first + elite.fitness, elite.career, 1e-9);
        // A copy must carry the accumulated career along with the genome.
        assertEquals(elite.career, elite.copy().career, 1e-9);
    }

    /** Two generation steps in which the same genome leads the session hall. */
    @Test
    void hallsKeepOneEntryPerGenome() throws Exception {
        EvolutionScreen screen = new EvolutionScreen();
        Evolution.Genome g = Evolution.random(new Random(3));
        g.fitness = 5;
        g.career = 5;
        // The population is private, so it is replaced by reflection with a one-genome list.
        Field pop = EvolutionScreen.class.getDeclaredField("pop");
        pop.setAccessible(true);
        pop.set(screen, new ArrayList<>(List.of(g)));
        Method updateHall = EvolutionScreen.class.getDeclaredMethod("updateHall");
        updateHall.setAccessible(true);
        updateHall.invoke(screen);
        // Raising career between the two updates makes the second update a change to the same
        // genome, not a new entry.
        g.career = 9;
        updateHall.invoke(screen);
        Field hall = EvolutionScreen.class.getDeclaredField("hall");
        hall.setAccessible(true);
        assertEquals(1, ((List<?>) hall.get(screen)).size());
        int entries = 0;
        for (PlayerProfile.EvoHallEntry e : GameContext.getProfile().evoHall)
            if (g.toSource().equals(e.source)) { entries++; assertEquals(9, e.fitness, 1e-9); }
        assertEquals(1, entries);
    }
}
