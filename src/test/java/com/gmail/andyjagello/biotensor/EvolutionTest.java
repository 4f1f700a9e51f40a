package com.gmail.andyjagello.biotensor;

import com.gmail.andyjagello.biotensor.sim.Evolution;
import org.junit.jupiter.api.Test;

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
        Evolution.evaluatePaired(pop, rnd, 5);
        List<Evolution.Genome> next = Evolution.nextGeneration(pop, rnd, 0.35, 0.5);
        Evolution.Genome elite = next.get(0);
        double first = elite.fitness;
        assertEquals(first, elite.career, 1e-9);
        Evolution.evaluatePaired(next, rnd, 5);
        assertEquals(first + elite.fitness, elite.career, 1e-9);
        assertEquals(elite.career, elite.copy().career, 1e-9);
    }
}
