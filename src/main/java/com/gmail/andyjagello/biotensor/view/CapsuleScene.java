/*
 * Draws one capsule's animated interior with a libGDX SpriteBatch, building every shape from
 * copies of a single glow texture region that the sprite helper places, tints and fades. render
 * lays down the shared chamber backdrop and drifting motes, then hands off to one of three scene
 * builders chosen by the neuron type: the human pod, the AI node network or the dormant shell.
 * Every position, size and alpha is a pure function of the time value t, the scale u and, for the
 * human pod only, the fields of the CapsuleState. Nothing is stored between frames, so the same
 * inputs always give the same picture. Each scene ends by drawing its type's support modules
 * through drawModules.
 */
package com.gmail.andyjagello.biotensor.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.gmail.andyjagello.biotensor.model.CapsuleState;
import com.gmail.andyjagello.biotensor.model.Neuron;

/**
 * CapsuleScene — procedural animation drawn inside the capsule chamber
 * through the additive glow sprite. No baked animation assets: every bit of
 * motion is computed from the clock and the capsule's variables.
 *
 *  • The human pod: fog layers inside the pod, feed tubes with nutrient
 *    beads, a humanoid whose breathing follows oxygen and whose heart
 *    races with stress, life-support tanks and robot claws around it.
 *  • Robot claws: each a glowing hub with an arm and two fingers that
 *    open or close with the resource the robot reacts to.
 *  • AI capsule: a network of drifting nodes, signal packets sliding along
 *    the links and two astrocytes handing packets to the nearest node.
 *  • Any other capsule: a dormant shell with stored crates.
 */
public class CapsuleScene {

    /**
     * Shared tint constants, only read in this class: one per robot claw in drawRobots, BODY for
     * the humanoid and conduits, TECH for tanks, optics and rotor, and WASTE_C for the waste tank
     * and its bubbles.
     */
    private static final Color MEDIC = new Color(0.30f, 1.0f, 0.60f, 1f);
    private static final Color CLEANER = new Color(0.40f, 0.90f, 1.0f, 1f);
    private static final Color FEEDER = new Color(1.0f, 0.80f, 0.30f, 1f);
    private static final Color REPAIR = new Color(0.80f, 0.50f, 1.0f, 1f);
    private static final Color BODY = new Color(1.0f, 0.92f, 0.80f, 1f);
    private static final Color TECH = new Color(0.55f, 0.80f, 1.0f, 1f);
    private static final Color WASTE_C = new Color(0.60f, 0.65f, 0.45f, 1f);

    /**
     * @param scale  scale factor of the scene
     * @param accent tint of the capsule type
     * @param dim    overall brightness multiplier
     */
    public void render(SpriteBatch batch, TextureRegion glow,
                        float cx, float cy, float scale, float t,
                        CapsuleState cs, Neuron.Type type, Color accent,
                        float dim) {
        // The backdrop goes first so the type-specific scene is drawn over it. cs is passed on
        // only to the human pod, so for AI and any other type it is never read and may be null.
        drawChamber(batch, glow, cx, cy, scale, t, accent, dim);
        drawMotes(batch, glow, cx, cy, scale, t, dim);
        if (type == Neuron.Type.HUMAN) {
            drawHumanPod(batch, glow, cx, cy, scale, t, cs, accent, dim);
        } else if (type == Neuron.Type.AI) {
            drawAiNetwork(batch, glow, cx, cy, scale, t, accent, dim);
        } else {
            drawDormantShell(batch, glow, cx, cy, scale, t, accent, dim);
        }
        // sprite leaves the batch tinted with the colour of the last sprite drawn; resetting to
        // opaque white keeps whatever the caller draws next from inheriting that tint.
        batch.setColor(1, 1, 1, 1);
    }

    // ─── primitives ───────────────────────────────────────────────────────

    /** one additive sprite — everything in the scene bottoms out here */
    private void sprite(SpriteBatch b, TextureRegion glow,
                         float x, float y, float size,
                         float r, float g, float bl, float a) {
        // Skips sprites that would be invisible or about a pixel or smaller. This also drops the
        // zero or negative sizes and alphas the oscillating formulas produce, such as a clamped
        // blink that sits at 0 for half its cycle.
        if (a <= 0.003f || size <= 0.5f) return;
        b.setColor(r, g, bl, a);
        // The given position is the sprite's centre: the region is drawn as a square of side size,
        // with its lower-left corner shifted back by half the size.
        b.draw(glow, x - size / 2f, y - size / 2f, size, size);
    }

    /** points along an arc — traces light curves without meshes */
    private void lightArc(SpriteBatch b, TextureRegion glow,
                           float cx, float cy, float radius,
                           double startRad, double spanRad, int n,
                           float size, float r, float g, float bl, float a) {
        for (int i = 0; i < n; i++) {
            // Dividing by n - 1 puts the first point at startRad and the last at startRad +
            // spanRad, so both ends of the span are lit. With the full 2π span the AI envelope
            // uses, the last point lands on the first.
            double ang = startRad + spanRad * i / (n - 1.0);
            float x = (float) (cx + Math.cos(ang) * radius);
            float y = (float) (cy + Math.sin(ang) * radius);
            sprite(b, glow, x, y, size, r, g, bl, a);
        }
    }

    // ─── ambient chamber: nebula, rings, motes ────────────────────────────

    private void drawChamber(SpriteBatch b, TextureRegion glow,
                              float cx, float cy, float u, float t,
                              Color c, float alpha) {
        // drifting nebula: large soft blobs walking on slow Lissajous paths
        for (int i = 0; i < 4; i++) {
            // The four blobs start 1.2566 rad apart and advance 0.02 rad per unit of t. The y term
            // uses 0.8 times the angle, so each blob wanders within 300u horizontally and 220u
            // vertically rather than tracing a circle.
            double ang = i * 1.2566 + t * 0.020;
            float nx = (float) (cx + Math.cos(ang) * 300 * u);
            float ny = (float) (cy + Math.sin(ang * 0.8) * 220 * u);
            // Blob size breathes between 290u and 470u, each blob offset by 2.2 rad in phase.
            float size = (380f + 90f * (float) Math.sin(t * 0.13 + i * 2.2)) * u;
            sprite(b, glow, nx, ny, size, c.r, c.g, c.b, 0.05f * alpha);
        }
        // slowly rotating light-arc rings (each segment a sprite)
        for (int ring = 0; ring < 3; ring++) {
            // Even rings turn one way and the odd ring the other, at 0.06 rad per unit of t.
            double rot = t * 0.06 * (ring % 2 == 0 ? 1 : -1);
            // The radii are 300u, 326u and 352u. From the inner ring out, dot size falls 5u, 4u,
            // 3u and alpha falls 0.10, 0.075, 0.05.
            float r = (300 + ring * 26) * u;
            for (int seg = 0; seg < 5; seg++) {
                // Each of the five segments spans a fifth of the circle minus 0.5 rad. Starting
                // 0.25 rad in leaves a 0.5 rad gap centred between neighbouring segments.
                double start = rot + seg * Math.PI * 2 / 5 + 0.25;
                lightArc(b, glow, cx, cy, r, start, Math.PI * 2 / 5 - 0.5, 14,
                        (5 - ring) * u,
                        c.r, c.g, c.b, (0.10f - ring * 0.025f) * alpha);
            }
        }
    }

    private void drawMotes(SpriteBatch b, TextureRegion glow,
                            float cx, float cy, float u, float t, float alpha) {
        // ambient motes on slow orbits — a breathing space instead of a
        // static image
        for (int i = 0; i < 22; i++) {
            // Successive motes start 2.399 rad apart, and i % 3 picks one of three orbit speeds:
            // 0.020, 0.028 or 0.036 rad per unit of t.
            double a = i * 2.399 + t * 0.020 * (1.0 + (i % 3) * 0.4);
            // The radius steps by 37 modulo 260, spreading motes from 90u to 349u; mote 1, for
            // example, orbits at 127u.
            double r = (90 + (i * 37) % 260) * u;
            float mx = (float) (cx + Math.cos(a) * r);
            // The orbit is flattened to 0.8 in y, with an extra vertical bob of up to 8 on top.
            float my = (float) (cy + Math.sin(a) * r * 0.8
                    + 8 * Math.sin(t * 0.4 + i));
            float size = (3 + (i % 4)) * u;
            // Alpha swings between 0 and 0.1 of the brightness; the max below only guards the
            // bottom of that range.
            float pulse = (0.05f + 0.05f * (float) Math.sin(t * 0.7 + i * 2.4)) * alpha;
            sprite(b, glow, mx, my, size, 0.7f, 0.8f, 1.0f,
                    Math.max(0, pulse));
        }
    }

    // ─── human pod ────────────────────────────────────────────────────────

    private void drawHumanPod(SpriteBatch b, TextureRegion glow,
                               float cx, float cy, float u, float t,
                               CapsuleState cs, Color base, float alpha) {
        float podH = 340f * u;          // pod height
        float podW = 140f * u;          // pod widest width (mid-belly)
        // ── SYSTEMS: response of the pod's internals to the resources ──
        // suffocation: color driven by the oxygen deficit
        float oxyBad = (float) Math.max(0, Math.min(1, (0.5 - cs.oxygen) / 0.5));
        // oxyBad is 0 while oxygen is at least 0.5 and reaches 1 at zero oxygen. At oxygen 0.25 it
        // is 0.5, which moves red halfway toward 0.9 and scales green by 0.7 and blue by 0.75. The
        // mist, fog, walls and tubes all use this shifted tint.
        float hr = base.r + (0.90f - base.r) * oxyBad;
        float hg = base.g * (1 - oxyBad * 0.6f);
        float hb = base.b * (1 - oxyBad * 0.5f);
        // inner mist
        sprite(b, glow, cx, cy, 380f * u, hr, hg, hb, 0.10f * alpha);
        // fog layers inside the pod, widest where the pod is widest
        {
            // Twenty layers stacked evenly from cy - podH/2 to cy + podH/2.
            int layers = 20;
            for (int i = 0; i < layers; i++) {
                float s = i / (float) (layers - 1);          // 0 bottom … 1 top
                float y = cy + (s - 0.5f) * podH;
                // fog mass follows the pod silhouette
                float w = podW * (float) Math.sin(Math.PI * (0.18 + 0.64 * s));
                // slow wobble of each layer
                w *= 1f + 0.04f * (float) Math.sin(t * 1.1 + s * 6.0);
                // Each layer is at least 1.7 times the layer spacing (28.9u at this pod height),
                // so neighbouring layers overlap; Math.max below keeps the narrow top and bottom
                // layers from going under that. The width factor sin(π(0.18 + 0.64s)) runs from
                // about 0.54 at either end to 1 at mid-height.
                float hgt = (podH / layers) * 1.7f;
                // Alpha ripples between 0.04 and 0.16 along the pod.
                float pulse = 0.10f + 0.06f * (float) Math.sin(t * 0.9 + s * 4.0);
                sprite(b, glow, cx, y, Math.max(w, hgt),
                        hr, hg, hb, pulse * alpha);
            }
            // shimmering pod walls
            for (int i = 0; i <= 20; i++) {
                // The walls reuse the fog's width profile, with one dot at each edge (±w/2 from
                // the centre) at 21 heights, both ends included.
                float s = i / 20f;
                float y = cy + (s - 0.5f) * podH;
                float w = podW * (float) Math.sin(Math.PI * (0.18 + 0.64 * s));
                // This ripple is faster than the fog's (2.0 per unit of t, 9 rad over the height),
                // so the walls shimmer against the slower fog.
                float shim = 0.20f + 0.10f * (float) Math.sin(t * 2.0 + s * 9.0);
                sprite(b, glow, cx - w * 0.5f, y, 6f * u, hr, hg, hb,
                        shim * alpha);
                sprite(b, glow, cx + w * 0.5f, y, 6f * u, hr, hg, hb,
                        shim * alpha);
            }
        }
        // feed tubes rising from the top of the pod; nutrient beads flow
        // along them while the human is hungry or short of oxygen
        for (int k = -1; k <= 1; k++) {
            // k = -1, 0, 1 gives three tubes whose bases are 40u apart along the top of the pod.
            float bx = cx + k * 40f * u;
            float by = cy + podH * 0.5f;     // top of the pod
            // tube nodes, thinning along the tube
            for (int i = 0; i <= 8; i++) {
                float f = i / 8f;
                // Each tube leans outward by k·60u over its 170u length, so the middle tube stays
                // vertical. It also sways by up to 8u, and the sway grows toward the far end.
                float x = bx + (k * 60f * u) * f
                        + 8f * u * f * (float) Math.sin(t * 0.6 + k + f * 3);
                float y = by + f * 170f * u;
                sprite(b, glow, x, y, (10f - 4f * f) * u,
                        hr, hg, hb, 0.16f * alpha);
            }
            // nutrient beads
            boolean flow = cs.hunger > 0.45 || cs.oxygen < 0.5;
            // Beads run while hunger exceeds 0.45 or oxygen is below 0.5. The oxygen cut-off is
            // the same point where the tint shift above begins.
            if (flow) {
                for (int i = 0; i < 3; i++) {
                    // The three beads sit a third of a cycle apart and follow the same path
                    // formula as the tube nodes, so they stay on the tube. Each crossing takes 2.5
                    // units of t, and a bead shrinks from 12u to 7u and fades out at the far end.
                    float p = (t * 0.4f + i / 3f) % 1f;
                    float x = bx + (k * 60f * u) * p
                            + 8f * u * p * (float) Math.sin(t * 0.6 + k + p * 3);
                    float y = by + p * 170f * u;
                    sprite(b, glow, x, y, (12f - 5f * p) * u,
                            1f, 0.9f, 0.7f, 0.30f * (1 - p) * alpha);
                }
            }
        }

        // ── THE HUMANOID ──
        drawHuman(b, glow, cx, cy, u, t, cs, alpha);

        // life-support modules around the pod
        drawModules(b, glow, cx, cy, u, t, cs, Neuron.Type.HUMAN, alpha);

        // ── ROBOT CLAWS ──
        drawRobots(b, glow, cx, cy, u, t, cs, podH, podW, alpha);

        // waste particles sinking below the pod; their count follows waste
        int wasteN = (int) (cs.waste * 9);
        // The particle count is waste × 9, truncated: waste 0.5 gives 4 particles, and waste below
        // 1/9 gives none.
        for (int i = 0; i < wasteN; i++) {
            // Particles are 0.37 of a cycle apart and sink 160u below the pod's bottom over 10
            // units of t, fading as they fall. Each one's x offset is fixed by sin(i·5.1), within
            // 90u of the centre.
            float f = (t * 0.10f + i * 0.37f) % 1f;
            float wx = cx + (float) Math.sin(i * 5.1) * 90f * u;
            float wy = cy - podH * 0.5f - f * 160f * u;
            sprite(b, glow, wx, wy, 8f * u, 0.50f, 0.55f, 0.45f,
                    0.12f * (1 - f) * alpha);
        }
    }

    /**
     * THE HUMANOID built from glow sprites: breathing follows oxygen, the
     * heartbeat follows stress and wakefulness sets the brightness.
     */
    private void drawHuman(SpriteBatch b, TextureRegion glow,
                            float cx, float cy, float u, float t,
                            CapsuleState cs, float alpha) {
        // breath is the breathing frequency in cycles per unit of t, since it is multiplied by 2π
        // below. Oxygen 1 gives 0.5 and oxygen 0 gives 0.25, so a starved human breathes half as
        // fast.
        float breath = 0.25f + 0.25f * (float) cs.oxygen;   // breathing pace
        float breathPh = (float) Math.sin(t * breath * 6.28f);

        // wakefulness: the body is dimmer while asleep
        float aw = (float) (0.75 + 0.25 * cs.awake);

        // Every body part shares this tint and is multiplied by aw, which runs from 0.75 at awake
        // 0 to 1.0 at awake 1.
        float r = BODY.r, g = BODY.g, bl = BODY.b;

        // HEAD
        float headY = cy + 118f * u;
        // Two large, faint sprites form the head's glow. A stack of smaller, brighter ones from
        // crown to neck foot then gives it shape.
        sprite(b, glow, cx, headY, 108f * u, r, g, bl, 0.15f * aw * alpha);
        sprite(b, glow, cx, headY, 82f * u, r, g, bl, 0.26f * aw * alpha);
        sprite(b, glow, cx, cy + 142f * u, 58f * u, r, g, bl, 0.44f * aw * alpha);   // crown
        sprite(b, glow, cx, cy + 128f * u, 66f * u, r, g, bl, 0.50f * aw * alpha);   // face
        sprite(b, glow, cx, cy + 114f * u, 70f * u, r, g, bl, 0.52f * aw * alpha);   // face (chin)
        sprite(b, glow, cx, cy + 100f * u, 54f * u, r, g, bl, 0.48f * aw * alpha);   // jaw
        sprite(b, glow, cx, cy + 90f * u, 36f * u, r, g, bl, 0.44f * aw * alpha);   // neck
        sprite(b, glow, cx, cy + 82f * u, 24f * u, r, g, bl, 0.40f * aw * alpha);   // neck foot
        sprite(b, glow, cx, cy + 106f * u, 44f * u, 1f, 0.95f, 0.86f, 0.30f * aw * alpha); // highlight
        // eyes
        sprite(b, glow, cx - 13f * u, cy + 108f * u, 9f * u, 0.7f, 0.85f, 1f, 0.35f * aw * alpha);
        sprite(b, glow, cx + 13f * u, cy + 108f * u, 9f * u, 0.7f, 0.85f, 1f, 0.35f * aw * alpha);

        // floating light blobs drifting around the head, shifting in colour
        for (int i = 0; i < 4; i++) {
            // Each blob has its own frequencies and phases, so the four never move in step. They
            // stay within 18u sideways and 12u vertically of a point 126u above the centre.
            float bx = cx + (float) Math.sin(t * (0.7 + 0.11 * i) + i * 2.1) * 18f * u;
            float by = cy + 126f * u + (float) Math.cos(t * (0.53 + 0.09 * i) + i * 1.3) * 12f * u;
            float bs = (12f + 4f * (float) Math.sin(t * (0.9 + 0.2 * i) + i)) * u;
            // mix cycles from 0 to 1 and blends the colour from (1, 0.85, 0.6) toward (0.8, 0.8,
            // 1.0).
            float mix = 0.5f + 0.5f * (float) Math.sin(t * (0.31 + 0.07 * i) + i * 1.1);
            float fr = 1f - 0.2f * mix;
            float fg = 0.85f - 0.05f * mix;
            float fb = 0.6f + 0.4f * mix;
            float fa = (0.18f + 0.1f * (float) Math.sin(t * (1.3 + 0.3 * i) + i * 2.7)) * aw * alpha;
            sprite(b, glow, bx, by, bs, fr, fg, fb, Math.max(0, fa));
        }

        // shoulders and arms hanging along the body
        sprite(b, glow, cx, cy + 72f * u, 16f * u, r, g, bl, 0.34f * aw * alpha);
        // The arms are mirrored pairs. They start at shoulders ±29u out and step outward to ±47u
        // and down to 4u below the centre, shrinking from 21u to 10u.
        sprite(b, glow, cx - 29f * u, cy + 62f * u, 21f * u, r, g, bl, 0.42f * aw * alpha);
        sprite(b, glow, cx + 29f * u, cy + 62f * u, 21f * u, r, g, bl, 0.42f * aw * alpha);
        sprite(b, glow, cx - 39f * u, cy + 42f * u, 14f * u, r, g, bl, 0.36f * aw * alpha);
        sprite(b, glow, cx - 45f * u, cy + 18f * u, 12f * u, r, g, bl, 0.34f * aw * alpha);
        sprite(b, glow, cx - 47f * u, cy - 4f * u, 10f * u, r, g, bl, 0.32f * aw * alpha);
        sprite(b, glow, cx + 39f * u, cy + 42f * u, 14f * u, r, g, bl, 0.36f * aw * alpha);
        sprite(b, glow, cx + 45f * u, cy + 18f * u, 12f * u, r, g, bl, 0.34f * aw * alpha);
        sprite(b, glow, cx + 47f * u, cy - 4f * u, 10f * u, r, g, bl, 0.32f * aw * alpha);

        // BREATHING — the chest changes size with the breath phase
        float chest = 32f * u + 5f * u * breathPh;
        // The chest diameter swings between 27u and 37u with breathPh, so it beats at the breath
        // frequency set above.
        sprite(b, glow, cx, cy + 34f * u, chest, r, g, bl, 0.47f * aw * alpha);   // chest
        sprite(b, glow, cx, cy + 8f * u, 27f * u, r, g, bl, 0.43f * aw * alpha);   // abdomen
        sprite(b, glow, cx, cy - 18f * u, 23f * u, r, g, bl, 0.40f * aw * alpha);   // pelvis

        // HEART PULSE — the rate rises with stress
        float hrRate = 0.9f + 1.1f * (float) cs.stress;
        // hrRate is in beats per unit of t: 0.9 at stress 0 and 2.0 at stress 1. hp is a sawtooth
        // from 0 to 1 that restarts with every beat.
        float hp = (t * hrRate) % 1f;
        // The heart is 18u at the start of each beat and shrinks to 12u by its end, dimming from
        // 0.55 to 0.30. The result is a sudden swell followed by a slow relax.
        float heart = (12f + 6f * (1f - hp)) * u;          // systole-diastole
        sprite(b, glow, cx + 7f * u, cy + 38f * u, heart,
                1f, 0.45f, 0.40f, (0.55f - 0.25f * hp) * aw * alpha);
        // expanding pulse ring over the chest
        float ring = (32f + 42f * hp) * u;
        // The ring's diameter grows from 64u to 148u over each beat while its alpha falls to zero.
        // Unlike the body, it is not dimmed by aw.
        sprite(b, glow, cx + 6f * u, cy + 34f * u, ring * 2f,
                1f, 0.50f, 0.45f, 0.28f * (1 - hp) * alpha);

        // PELVIS & LEGS
        sprite(b, glow, cx, cy - 42f * u, 21f * u, r, g, bl, 0.36f * aw * alpha);
        // The legs mirror about the centre: knees, shins and feet step down to 134u below centre,
        // spreading slightly and shrinking.
        sprite(b, glow, cx - 13f * u, cy - 70f * u, 16f * u, r, g, bl, 0.34f * aw * alpha);   // knee
        sprite(b, glow, cx + 13f * u, cy - 70f * u, 16f * u, r, g, bl, 0.34f * aw * alpha);
        sprite(b, glow, cx - 15f * u, cy - 104f * u, 13f * u, r, g, bl, 0.32f * aw * alpha); // shin
        sprite(b, glow, cx + 15f * u, cy - 104f * u, 13f * u, r, g, bl, 0.32f * aw * alpha);
        sprite(b, glow, cx - 16f * u, cy - 134f * u, 11f * u, r, g, bl, 0.30f * aw * alpha); // foot
        sprite(b, glow, cx + 16f * u, cy - 134f * u, 11f * u, r, g, bl, 0.30f * aw * alpha);

        // breathing wave beside the pod: paced by the breath, amplitude
        // grows with oxygen
        {
            for (int i = 0; i <= 20; i++) {
                float f = i / 20f;
                // The wave spans 140u, starting 300u left of the centre and 120u below it. Its
                // phase advances with the same breath frequency as the chest.
                float x = cx - 300f * u + f * 140f * u;
                // The amplitude is 10u × (0.4 + oxygen): oxygen 0.5 gives 9u, and zero oxygen
                // still leaves 4u of motion.
                float y = cy - 120f * u + (float) Math.sin(f * 9.4f + t * breath * 6.28f) * 10f * u * (0.4f + (float) cs.oxygen);
                sprite(b, glow, x, y, 5f * u, 0.6f, 0.9f, 1f, 0.22f * alpha);
            }
        }
    }

    /** Dispatches to the module set of the capsule type. */
    private void drawModules(SpriteBatch b, TextureRegion glow,
                              float cx, float cy, float u, float t,
                              CapsuleState cs, Neuron.Type type, float alpha) {
        // Only the human branch reads cs, so the AI and dormant scenes pass null. Any type other
        // than HUMAN or AI falls through to the empty set.
        if (type == Neuron.Type.HUMAN) {
            drawHumanModules(b, glow, cx, cy, u, t, cs, alpha);
        } else if (type == Neuron.Type.AI) {
            drawAiModules(b, glow, cx, cy, u, t, cs, alpha);
        } else {
            drawEmptyModules(b, glow, cx, cy, u, t, alpha);
        }
    }

    /**
     * Draws the conduits, pump, tanks, sensor arc, head particles and alert lamp around the pod.
     * Each part reads one CapsuleState field: oxygen, waste, awake or hull.
     */
    private void drawHumanModules(SpriteBatch b, TextureRegion glow,
                                   float cx, float cy, float u, float t,
                                   CapsuleState cs, float alpha) {
        // This is the head height drawHuman uses, so the sensor arc and rising particles centre on
        // the head.
        float headY = cy + 118f * u;     // at the height of the human head

        // conduit backbone along the pod (life support system lines)
        sprite(b, glow, cx, cy - 60f * u, 120f * u, BODY.r, BODY.g, BODY.b,
                0.06f * alpha);
        // Two bowed conduit lines at ±46u run from 40u above the centre to 150u below it. The bow
        // is zero at both ends and peaks at 10u outward in the middle (f = 0.5).
        for (int i = 0; i <= 8; i++) {
            float f = i / 8f;
            float y = cy + 40f * u - f * 190f * u;          // top → bottom
            float bow = (float) Math.sin(f * Math.PI) * 10f * u;
            sprite(b, glow, cx - 46f * u - bow, y, 5f * u,
                    BODY.r, BODY.g, BODY.b, 0.20f * alpha);
            sprite(b, glow, cx + 46f * u + bow, y, 5f * u,
                    BODY.r, BODY.g, BODY.b, 0.20f * alpha);
        }

        // pump unit: turns red and flickers when oxygen is low
        float lx = cx - 200f * u, ly = cy + 60f * u;
        // This cut-off is lower than the 0.5 at which the pod tint starts to shift, so the pod
        // reddens before the pump does.
        boolean oxyBad = cs.oxygen < 0.4f;
        // While oxygen is low, flick swings quickly between 0 and 1 (9 rad per unit of t).
        // Otherwise it holds at 1, and the pump shows steady in the TECH colour.
        float flick = oxyBad ? 0.5f + 0.5f * (float) Math.sin(t * 9.0) : 1f;
        float lr = oxyBad ? 1f : TECH.r, lg = oxyBad ? 0.45f : TECH.g,
                lb = oxyBad ? 0.40f : TECH.b;
        sprite(b, glow, lx, ly, 46f * u, lr, lg, lb, 0.22f * flick * alpha);
        sprite(b, glow, lx, ly, 20f * u, lr, lg, lb, 0.50f * flick * alpha);
        for (int i = 0; i < 3; i++) {
            // Three exhaust puffs, a third of a cycle apart, drift from 24u to 70u left of the
            // pump over 2 units of t. They wobble up to 6u vertically and shrink and fade as they
            // go.
            float p = (t * 0.5f + i / 3f) % 1f;
            sprite(b, glow, lx - (24f + 46f * p) * u,
                    ly + (float) Math.sin(p * 6 + i) * 6f * u, (10f - 5f * p) * u,
                    lr, lg, lb, 0.25f * (1 - p) * flick * alpha);
        }

        // OXYGEN TANK: fill level = oxygen
        drawTank(b, glow, cx + 195f * u, cy + 95f * u, u,
                (float) cs.oxygen, TECH.r, TECH.g, TECH.b, t, 0f, alpha);
        // WASTE TANK: fill level = waste; bubbles when it is nearly full
        drawTank(b, glow, cx + 195f * u, cy - 95f * u, u,
                (float) cs.waste, WASTE_C.r, WASTE_C.g, WASTE_C.b, t, 2.2f, alpha);
        // Bubbles appear only once waste exceeds 0.6. Two of them, half a cycle apart, rise 52u
        // through the tank starting 26u below its centre.
        if (cs.waste > 0.6) {
            for (int i = 0; i < 2; i++) {   // rising bubbles
                float p = (t * 0.6f + i * 0.5f) % 1f;
                sprite(b, glow, cx + 195f * u + (float) Math.sin(i * 3.1) * 6f * u,
                        cy - 95f * u - 26f * u + p * 52f * u, 5f * u,
                        WASTE_C.r, WASTE_C.g, WASTE_C.b, 0.30f * (1 - p) * alpha);
            }
        }

        // sensor dots on an arc above the head
        for (int i = 0; i < 5; i++) {
            // The angles run from 0.25π to 0.75π in steps of π/8, so the five dots form a 90° arc
            // 52u out, centred straight above the head.
            double ang = Math.PI * (0.25 + 0.125 * i);
            float x = (float) (cx + Math.cos(ang) * 52 * u);
            float y = (float) (headY + Math.sin(ang) * 52 * u);
            float pulse = 0.25f + 0.15f * (float) Math.sin(t * 2.2 + i * 1.4);
            sprite(b, glow, x, y, 8f * u, 0.7f, 0.85f, 1f,
                    pulse * alpha);
        }
        // particles rising above the head while the human is awake
        if (cs.awake > 0.5) {
            // Three particles, a third of a cycle apart, rise 140u starting 60u above the head,
            // weaving up to 8u sideways and fading.
            for (int i = 0; i < 3; i++) {
                float p = (t * 0.45f + i / 3f) % 1f;
                sprite(b, glow, cx + (float) Math.sin(p * 9 + i) * 8f * u,
                        headY + 60f * u + p * 140f * u, (9f - 4f * p) * u,
                        0.7f, 0.85f, 1f, 0.3f * (1 - p) * alpha);
            }
        }

        // ALERT LAMP: blink rate and colour follow hull damage
        float rate = 0.6f + (1f - (float) cs.hull) * 3f;
        // rate runs from 0.6 at full hull to 3.6 at zero hull. Clamping the sine at 0 and raising
        // it to the 6th power gives a short flash in the positive half of each cycle and darkness
        // in the other half.
        float blink = (float) Math.pow(Math.max(0, Math.sin(t * rate)), 6);
        float bad = 1f - (float) cs.hull;
        // bad = 0 gives green (0.3, 1, 0.5) and bad = 1 gives red (1, 0.4, 0.3), with linear steps
        // in between.
        float br = 0.3f + 0.7f * bad, bg = 1f - 0.6f * bad, bb = 0.5f - 0.2f * bad;
        sprite(b, glow, cx - 62f * u, cy + 172f * u, 20f * u, br, bg, bb,
                0.25f * blink * alpha);
        // The small core keeps a base alpha of 0.35 between flashes, so it never goes fully dark;
        // the larger halo does.
        sprite(b, glow, cx - 62f * u, cy + 172f * u, 8f * u, br, bg, bb,
                (0.35f + 0.45f * blink) * alpha);
    }

    /** upright tank: glass + liquid plate at level */
    private void drawTank(SpriteBatch b, TextureRegion glow, float x, float y,
                           float u, float level, float r, float g, float bl,
                           float t, float phase, float alpha) {
        // Seven dots on each side, at ±12u, form the glass: 60u tall and centred on y.
        for (int i = 0; i <= 6; i++) {       // the glass of the tank
            float f = i / 6f;
            float ty = y - 30f * u + f * 60f * u;
            sprite(b, glow, x - 12f * u, ty, 4f * u, r, g, bl, 0.22f * alpha);
            sprite(b, glow, x + 12f * u, ty, 4f * u, r, g, bl, 0.22f * alpha);
        }
        // level maps to 0–5 plates through Math.round, so level 0.5 gives round(2.5) = 3 plates
        // and any level below 0.1 gives none. Plates fill from the bottom, each centred in its
        // fifth of the tank.
        for (int i = 0; i < Math.round(level * 5); i++) {   // liquid layers
            float f = (i + 0.5f) / 5f;
            float ty = y - 30f * u + f * 60f * u;
            // phase offsets the shimmer, so the oxygen and waste tanks (phase 0 and 2.2) do not
            // ripple in step.
            float shimmer = 0.30f + 0.08f * (float) Math.sin(t * 1.6 + phase + i);
            sprite(b, glow, x, ty, 16f * u, r, g, bl, shimmer * alpha);
        }
        sprite(b, glow, x, y + 34f * u, 8f * u, r, g, bl, 0.30f * alpha); // lid
    }

    /** AI module: optics board + plasma ball + datastream line */
    private void drawAiModules(SpriteBatch b, TextureRegion glow,
                                float cx, float cy, float u, float t,
                                CapsuleState cs, float alpha) {
        // A 3×3 grid of dots 18u apart, 200u left of the centre. The wave phase depends on i + j,
        // so brightness sweeps diagonally across the board.
        for (int i = 0; i < 3; i++) {       // crystal optics board
            for (int j = 0; j < 3; j++) {
                float x = cx - 200f * u + i * 18 * u;
                float y = cy + 60f * u + j * 18 * u;
                float wave = 0.22f + 0.18f * (float) Math.sin(t * 1.3 + (i + j) * 0.7);
                sprite(b, glow, x, y, 9f * u, TECH.r, TECH.g, TECH.b,
                        wave * alpha);
            }
        }
        // Eight dots 0.8 rad apart, on radii widening from 12u to 40u, all turn at 0.6 rad per
        // unit of t. Together they form a swirl where the human pod places its oxygen tank.
        for (int i = 0; i < 8; i++) {       // plasma ball
            double ang = t * 0.6 + i * 0.8;
            float rr = (12 + i * 4) * u;
            float x = (float) (cx + 195f * u + Math.cos(ang) * rr);
            float y = (float) (cy + 95f * u + Math.sin(ang) * rr);
            sprite(b, glow, x, y, (8f - i * 0.5f) * u, 0.5f, 0.9f, 1f,
                    0.22f * alpha);
        }
        for (int i = 0; i < 10; i++) {      // datastream line
            // Ten packets a tenth of a cycle apart cross 300u left to right along y = cy - 150u,
            // each crossing taking 2.5 units of t. Alpha peaks at 0.25 mid-line and falls to 0.075
            // at either end.
            float p = (t * 0.4f + i / 10f) % 1f;
            float x = cx - 150f * u + p * 300f * u;
            sprite(b, glow, x, cy - 150f * u, 7f * u, TECH.r, TECH.g, TECH.b,
                    0.25f * (1 - Math.abs(p - 0.5f) * 1.4f) * alpha);
        }
    }

    /** empty capsule: stored crates and an idle rotor */
    private void drawEmptyModules(SpriteBatch b, TextureRegion glow,
                                   float cx, float cy, float u, float t,
                                   float alpha) {
        // crates bobbing slowly in place
        float[][] crates = {{-170f, -60f}, {-140f, -120f}, {160f, -90f}};
        // The crate offsets are in unscaled units and are multiplied by u. Each crate bobs up to
        // 4u on its own phase, 2.1 rad apart.
        for (int c = 0; c < crates.length; c++) {
            float bob = (float) Math.sin(t * 0.4 + c * 2.1) * 4f * u;
            float x = cx + crates[c][0] * u, y = cy + crates[c][1] * u + bob;
            // Each crate is a dim body glow with four brighter corner dots at ±15u.
            sprite(b, glow, x, y, 34f * u, 0.6f, 0.65f, 0.75f, 0.10f * alpha);
            sprite(b, glow, x - 15 * u, y - 15 * u, 6f * u, 0.7f, 0.75f, 0.85f, 0.28f * alpha);
            sprite(b, glow, x + 15 * u, y - 15 * u, 6f * u, 0.7f, 0.75f, 0.85f, 0.28f * alpha);
            sprite(b, glow, x - 15 * u, y + 15 * u, 6f * u, 0.7f, 0.75f, 0.85f, 0.28f * alpha);
            sprite(b, glow, x + 15 * u, y + 15 * u, 6f * u, 0.7f, 0.75f, 0.85f, 0.28f * alpha);
        }
        // idle rotor with two blinking lights
        float dx = cx + 170f * u, dy = cy + 80f * u;
        // Eight dots 45° apart on a 26u circle turn at 0.1 rad per unit of t.
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4 + t * 0.1;
            sprite(b, glow, (float) (dx + Math.cos(ang) * 26 * u),
                    (float) (dy + Math.sin(ang) * 26 * u),
                    5f * u, TECH.r, TECH.g, TECH.b, 0.15f * alpha);
        }
        for (int i = 0; i < 2; i++) {
            // The two lights are 14u apart and 2.4 rad out of phase. The 4th power of the positive
            // half-sine gives short blinks with dark gaps.
            float blink = (float) Math.pow(Math.max(0, Math.sin(t * 0.7 + i * 2.4)), 4);
            sprite(b, glow, dx + (i * 14 - 7) * u, dy, 7f * u,
                    0.9f, 0.8f, 0.5f, 0.30f * blink * alpha);
        }
    }

    /**
     * ROBOT CLAW: a glowing hub, an arm reaching back from it, and two
     * two-segment fingers whose spread follows {@code open01}. A nearly
     * closed claw shows a bright contact point in front of it.
     *
     * @param aim    direction the claw points to (toward its target)
     * @param open01 finger opening, 0 closed … 1 open
     */
    private void drawClaw(SpriteBatch b, TextureRegion glow,
                           float x, float y, double aim, float open01,
                           float size, Color c, float alpha,
                           float t, float phase) {
        // wr, wg and wb lie halfway between the tint and white; they colour the brighter joint
        // core, arm and hub.
        float cr = c.r, cg = c.g, cb = c.b;
        float wr = cr + (1 - cr) * 0.5f, wg = cg + (1 - cg) * 0.5f,
                wb = cb + (1 - cb) * 0.5f;
        // halo
        sprite(b, glow, x, y, size * 3f, cr, cg, cb, 0.20f * alpha);
        // The joint sits 1.5 × size behind the hub, opposite the aim direction, so the arm always
        // trails away from the target.
        float chx = (float) (x - Math.cos(aim) * size * 1.5);   // arm joint behind the hub
        float chy = (float) (y - Math.sin(aim) * size * 1.5);
        sprite(b, glow, chx, chy, size * 1.6f, cr, cg, cb, 0.45f * alpha);
        sprite(b, glow, chx, chy, size * 0.8f, wr, wg, wb, 0.65f * alpha);
        // Three segments sit a quarter, half and three quarters of the way from joint to hub,
        // shrinking from 0.4 to 0.2 of size.
        for (int i = 1; i <= 3; i++) {      // arm segments
            float f = i / 4f;
            float sx = chx + (x - chx) * f, sy = chy + (y - chy) * f;
            sprite(b, glow, sx, sy, size * (0.5f - 0.1f * i),
                    wr, wg, wb, 0.4f * alpha);
        }
        // hub
        sprite(b, glow, x, y, size * 1.2f, wr, wg, wb, 0.7f * alpha);
        // The wobble, up to 0.05 rad, moves the fingers and contact point but not the arm. Each
        // robot's phase keeps the four from wobbling in step.
        double aimW = aim + 0.05 * Math.sin(t * 1.3 + phase);   // slight idle wobble
        for (int side = -1; side <= 1; side += 2) {
            // side -1 and +1 mirror the two fingers. The knuckle sits 1.5 × size out, 0.55 rad off
            // the aim when closed and 0.85 rad when fully open. The tip bends back inward, 0.22 to
            // 0.32 rad off the aim, another 1.2 × size further on.
            double a1 = aimW + side * (0.55 + 0.3 * open01);
            float m1x = (float) (x + Math.cos(a1) * size * 1.5);
            float m1y = (float) (y + Math.sin(a1) * size * 1.5);
            sprite(b, glow, m1x, m1y, size * 0.65f, cr, cg, cb, 0.6f * alpha);
            double a2 = aimW + side * (0.22 + 0.1 * open01);
            float m2x = (float) (m1x + Math.cos(a2) * size * 1.2);
            float m2y = (float) (m1y + Math.sin(a2) * size * 1.2);
            sprite(b, glow, m2x, m2y, size * 0.5f, cr, cg, cb, 0.55f * alpha);
        }
        // The contact point is 2.6 × size ahead of the hub along the wobbled aim. An opening that
        // swings across 0.35, as the cleaner's does (0 to 0.5), makes it blink on and off.
        if (open01 < 0.35f) {           // closed claws: a bright contact point
            float tx = (float) (x + Math.cos(aimW) * size * 2.6);
            float ty = (float) (y + Math.sin(aimW) * size * 2.6);
            sprite(b, glow, tx, ty, size * 0.9f, 1f, 1f, 1f, 0.35f * alpha);
        }
    }

    /**
     * ROBOT CLAWS. Each robot reacts to one resource:
     *   - MEDIC: orbits the chest, the orbit tightens with STRESS; above
     *     half stress its claw snaps and it sends out a pulse ring.
     *   - CLEANER: circles the pod wall, growing larger and brighter with
     *     WASTE.
     *   - FEEDER: above the pod, closes its claw while the human is hungry.
     *   - REPAIR: left of the pod, works and throws sparks while the hull
     *     is below 75%.
     */
    private void drawRobots(SpriteBatch b, TextureRegion glow,
                             float cx, float cy, float u, float t,
                             CapsuleState cs, float podH, float podW,
                             float alpha) {
        // The medic orbits around this point and always aims at it.
        float chestY = cy + 48f * u;          // the height of the human chest

        // MEDIC
        {
            // The orbit radius shrinks with stress and bottoms out once stress reaches 0.625 (1.6
            // × 0.625 = 1). Stress 0 gives 200u, stress 0.3 gives 200 - 110 × 0.48 = 147.2u, and
            // any stress above 0.625 gives 90u.
            float medicR = (200f - 110f * (float) Math.min(1, cs.stress * 1.6)) * u;
            float ma = t * 0.35f;
            float mx = cx + (float) Math.cos(ma) * medicR;
            // The orbit is squashed to half height, and atan2 from the robot to the orbit centre
            // keeps the claw pointing at the chest as it circles.
            float my = chestY + (float) Math.sin(ma) * medicR * 0.5f;
            double medicAim = Math.atan2(chestY - my, cx - mx);
            // Above stress 0.5 the opening swings between 0 and 0.3, always under drawClaw's 0.35
            // threshold, so the contact point stays lit. Otherwise the claw rests open at 0.8.
            float medicOpen = cs.stress > 0.5
                    ? 0.15f + 0.15f * (float) Math.sin(t * 4f) : 0.8f;
            drawClaw(b, glow, mx, my, medicAim, medicOpen, 20f * u, MEDIC,
                    alpha, t, 0f);
            if (cs.stress > 0.5) {        // expanding pulse ring
                // The ring expands from 24u to 114u over 1.25 units of t, then restarts.
                float p = (t * 0.8f) % 1f;
                sprite(b, glow, mx, my, (24f + 90f * p) * u,
                        MEDIC.r, MEDIC.g, MEDIC.b, 0.22f * (1 - p) * alpha);
            }
        }

        // CLEANER
        {
            // The cleaner turns at the same 0.35 rad per unit of t as the medic, but starts 1 rad
            // ahead.
            float cth = t * 0.35f + 1f;
            // Its ellipse sits just outside the pod: 30u beyond the widest half-width horizontally
            // (100u at scale 1), and (170u + 24u) × 0.75 = 145.5u vertically.
            float clx = cx + (float) Math.cos(cth) * (podW * 0.5f + 30f * u);
            float cly = cy + (float) Math.sin(cth) * (podH * 0.5f + 24f * u) * 0.75f;
            double cleanAim = Math.atan2(cy - cly, cx - clx);
            float cleanOpen = 0.25f + 0.25f * (float) Math.sin(t * 3f);
            // The claw grows from 16u to 23u as waste goes from 0 to 1, and its brightness factor
            // from 0.6 to 1.2 times the scene alpha.
            drawClaw(b, glow, clx, cly, cleanAim, cleanOpen,
                    (float) (16.0 + 7.0 * cs.waste) * u, CLEANER,
                    alpha * (0.6f + (float) cs.waste * 0.6f), t, 1.3f);
        }

        // FEEDER
        {
            // The feeder hangs 80u right of centre and 34u above the pod's top, aiming down-left
            // at a point 56u above the centre.
            float fx = cx + 80f * u, fy = cy + podH * 0.5f + 34f * u;
            double feedAim = Math.atan2((cy + 56f * u) - fy, cx - fx);
            // Hunger above 0.45 closes the claw to 0.2, which lights the contact point; the same
            // threshold starts the nutrient beads in the feed tubes.
            float feedOpen = cs.hunger > 0.45 ? 0.20f : 0.90f;
            drawClaw(b, glow, fx, fy, feedAim, feedOpen, 18f * u, FEEDER,
                    alpha, t, 2.1f);
        }

        // REPAIR
        {
            // The repair robot aims at the pod's left wall, at x = cx - podW/2 and 24u above the
            // centre.
            float rx = cx - 150f * u, ry = cy + 56f * u;
            double repAim = Math.atan2((cy + 24f * u) - ry,
                    cx - podW * 0.5f - rx);
            // Below 75% hull the opening jitters quickly between 0.10 and 0.25 (8 rad per unit of
            // t). It stays under 0.35 throughout, so the contact point stays on.
            float repOpen = cs.hull < 0.75
                    ? 0.10f + 0.15f * (float) Math.sin(t * 8f) : 0.90f;
            drawClaw(b, glow, rx, ry, repAim, repOpen, 17f * u, REPAIR,
                    alpha, t, 3.7f);
            if (cs.hull < 0.75) {          // sparks fly off
                for (int i = 0; i < 3; i++) {
                    // Three sparks fan out at -0.5, 0 and +0.5 rad around the aim. Staggered 0.37
                    // of a cycle apart, each flies from 30u to 64u from the hub in about 0.45
                    // units of t.
                    float p = (t * 2.2f + i * 0.37f) % 1f;
                    double sa = repAim + (i - 1) * 0.5;
                    float sx = (float) (rx + Math.cos(sa) * (30f + 34f * p) * u);
                    float sy = (float) (ry + Math.sin(sa) * (30f + 34f * p) * u);
                    sprite(b, glow, sx, sy, (10f - 6f * p) * u,
                            1f, 0.85f, 1f, 0.45f * (1 - p) * alpha);
                }
            }
        }
    }

    // ─── AI: the node network ─────────────────────────────────────────────

    private void drawAiNetwork(SpriteBatch b, TextureRegion glow,
                                float cx, float cy, float u, float t,
                                Color base, float alpha) {
        float ringR = 150f * u;
        // node positions: core + one ring of 6 (drifting)
        float[] nx = new float[7];
        float[] ny = new float[7];
        float[] bright = new float[7];       // activity per node
        // Index 0 is the core at the centre and indices 1–6 are the ring nodes. bright holds each
        // node's activity, which is read when the nodes are drawn.
        nx[0] = cx; ny[0] = cy;
        // Core activity swings between 0.2 and 0.7; ring nodes swing between 0.05 and 0.65, each
        // at its own rate.
        bright[0] = 0.45f + 0.25f * (float) Math.sin(t * 0.9);
        for (int i = 0; i < 6; i++) {
            // Ring nodes are 60° apart, and the whole ring turns 0.05 rad per unit of t.
            double ang = i * Math.PI / 3 + t * 0.05;
            nx[i + 1] = (float) (cx + Math.cos(ang) * ringR);
            ny[i + 1] = (float) (cy + Math.sin(ang) * ringR);
            bright[i + 1] = 0.35f + 0.3f
                    * (float) Math.sin(t * (0.7 + 0.13 * i) + i * 1.7);
        }
        // links: spokes from the core and the outer ring, with signal packets
        int link = 0;
        // Each pass draws one spoke (core to node i) and one rim link (node i to the next node),
        // 12 links in all. link counts 0 to 11 and seeds each link's packet phase, so the packets
        // are staggered.
        for (int i = 1; i <= 6; i++) {
            drawLink(b, glow, cx, cy, nx[i], ny[i], t, link++, base, alpha);
            // j wraps 6 back to 1, closing the rim: for i = 6 the rim link joins node 6 to node 1.
            int j = (i % 6) + 1;
            drawLink(b, glow, nx[i], ny[i], nx[j], ny[j], t, link++, base,
                    alpha);
        }
        // nodes over the links: the core is larger
        for (int i = 0; i < 7; i++) {
            // Nodes are drawn after the links, so they sit on top. Each gets a wide dim halo (2.4
            // × size) and a core lightened 40% toward white, both scaled by its activity.
            float sz = (i == 0 ? 46 : 30) * u;
            sprite(b, glow, nx[i], ny[i], sz * 2.4f,
                    base.r, base.g, base.b, 0.12f * bright[i] * alpha);
            sprite(b, glow, nx[i], ny[i], sz,
                    base.r + (1 - base.r) * 0.4f, base.g + (1 - base.g) * 0.4f,
                    base.b + (1 - base.b) * 0.4f, (0.35f + 0.45f * bright[i])
                            * alpha);
        }
        // two astrocytes drifting on Lissajous paths
        for (int a = 0; a < 2; a++) {
            // The two astrocytes are 2.4 rad apart in phase. x and y use different frequencies
            // (0.23 and 0.31) and radii (190u and 120u), so each traces a Lissajous curve.
            float ph = a * 2.4f;
            float ax = (float) (cx + Math.cos(t * 0.23 + ph) * 190 * u);
            float ay = (float) (cy + Math.sin(t * 0.31 + ph * 1.3) * 120 * u);
            drawMiniAstrocyte(b, glow, ax, ay, u, t, a, alpha);
            // the astrocyte hands a signal packet to the nearest node
            float gate = (float) Math.sin(t * 0.5 + ph * 2);
            // gate exceeds 0.55 for about 31% of each sine cycle. The two astrocytes' gates are
            // offset by 4.8 rad, so they hand off packets at different times.
            if (gate > 0.55f) {
                // This is a linear search on squared distance, which is enough for comparing. On a
                // tie the lower index wins, since only a strictly smaller distance replaces best.
                int nearest = 0;
                float best = Float.MAX_VALUE;
                for (int i = 0; i < 7; i++) {
                    float d = (nx[i] - ax) * (nx[i] - ax)
                            + (ny[i] - ay) * (ny[i] - ay);
                    if (d < best) { best = d; nearest = i; }
                }
                // The packet runs from the astrocyte toward the nearest node over about 1.1 units
                // of t, shrinking from 14u to 8u and fading out before it arrives. The nearest
                // node is recomputed every frame, so it can switch as the astrocyte drifts.
                float p = (t * 0.9f + a * 0.5f) % 1f;
                float px = ax + (nx[nearest] - ax) * p;
                float py = ay + (ny[nearest] - ay) * p;
                sprite(b, glow, px, py, (14f - 6f * p) * u,
                        1f, 0.9f, 0.6f, 0.35f * (1 - p) * alpha);
            }
        }
        // outer envelope: a full slowly rotating ring of dots
        lightArc(b, glow, cx, cy, 230f * u, t * 0.1,
                Math.PI * 2, 40, 4f * u, base.r, base.g, base.b, 0.08f * alpha);
        // AI support modules
        drawModules(b, glow, cx, cy, u, t, null, Neuron.Type.AI, alpha);
    }

    /** one link + a sliding impulse packet */
    private void drawLink(SpriteBatch b, TextureRegion glow,
                           float x0, float y0, float x1, float y1, float t,
                           int seed, Color base, float alpha) {
        // Four dots sit at 20%, 40%, 60% and 80% of the link, leaving the endpoints to the node
        // sprites. scale01 makes them 6 at 20% and 80%, and 7 at 40% and 60%.
        for (int i = 1; i < 5; i++) {        // link dots, tapered toward the ends
            float f = i / 5f;
            float x = x0 + (x1 - x0) * f, y = y0 + (y1 - y0) * f;
            sprite(b, glow, x, y, 5f * scale01(f), base.r, base.g, base.b, 0.09f * alpha);
        }
        // A packet crosses its link in about 3.3 units of t; seed × 0.17 spreads the starting
        // phases across the links.
        float p = (t * 0.3f + seed * 0.17f) % 1f;   // signal packet
        float px = x0 + (x1 - x0) * p, py = y0 + (y1 - y0) * p;
        // Packet size peaks at 9 at the middle of the link and falls to 3.6 at either end.
        sprite(b, glow, px, py, 9f * (float) (1 - Math.abs(p - 0.5) * 1.2),
                base.r + (1 - base.r) * 0.5f, base.g + (1 - base.g) * 0.5f,
                base.b + (1 - base.b) * 0.5f, 0.30f * alpha);
    }

    /** taper factor along a link: smaller near both ends */
    private static float scale01(float f) {
        // e is four times the distance to the nearer end, and the result is min(1, e) + 0.4. It
        // therefore runs from 0.4 at the ends to 1.4 from a quarter of the way in; f = 0.2, for
        // example, gives 0.8 + 0.4 = 1.2.
        float e = Math.min(f, 1f - f) * 4f;
        return Math.min(1f, e) + 0.4f;
    }

    /** astrocyte: a soma with wavy processes */
    private void drawMiniAstrocyte(SpriteBatch b, TextureRegion glow,
                                    float x, float y, float u, float t,
                                    int idx, float alpha) {
        // idx 0 gets the warm tint and any other index the cool one; a new Color is built on every
        // call.
        Color core = idx == 0 ? new Color(0.95f, 0.75f, 0.30f, 1f)
                : new Color(0.45f, 0.85f, 1.0f, 1f);
        sprite(b, glow, x, y, 44f * u, core.r, core.g, core.b, 0.16f * alpha);
        sprite(b, glow, x, y, 18f * u, core.r + (1 - core.r) * 0.5f,
                core.g + (1 - core.g) * 0.5f, core.b + (1 - core.b) * 0.5f,
                0.6f * alpha);
        for (int k = 0; k < 5; k++) {        // processes: slight curvature
            // Five processes 72° apart rotate at 0.4 rad per unit of t, and idx shifts the second
            // astrocyte's pattern by 1.1 rad.
            double ang = k * Math.PI * 2 / 5 + t * 0.4 + idx * 1.1;
            for (int i = 1; i <= 3; i++) {
                float f = i / 3f;
                // wave is a sideways offset of up to 6u along (-sin, cos), which is perpendicular
                // to the process direction. The process therefore bends without changing its reach
                // along its axis, and the bend grows toward the tip with f.
                double wave = 6 * Math.sin(t * 2.0 + k + f * 4);
                float tx = (float) (x + Math.cos(ang) * 34 * u * f
                        - Math.sin(ang) * wave * u * f);
                float ty = (float) (y + Math.sin(ang) * 34 * u * f
                        + Math.cos(ang) * wave * u * f);
                // Three dots reach 34u out, shrinking from about 8.3u to 5u and fading to 30% of
                // the base alpha at the tip.
                sprite(b, glow, tx, ty, (10f - 5f * f) * u,
                        core.r, core.g, core.b, 0.35f * (1 - f * 0.7f) * alpha);
            }
        }
    }

    // ─── dormant capsule ──────────────────────────────────────────────────

    private void drawDormantShell(SpriteBatch b, TextureRegion glow,
                                   float cx, float cy, float u, float t,
                                   Color base, float alpha) {
        // a faint shell and four arcs around it
        sprite(b, glow, cx, cy, 240f * u, base.r, base.g, base.b,
                0.06f * alpha);
        // Four arcs of 1.1 rad each, on radii 140u, 154u, 168u and 182u. Their starts are 1.9 rad
        // apart, plus a slow sway of up to ±0.1 rad.
        for (int i = 0; i < 4; i++) {
            double start = i * 1.9 + 0.4 + Math.sin(t * 0.1 + i) * 0.1;
            lightArc(b, glow, cx, cy, (140 + i * 14) * u, start, 1.1, 10,
                    5f * u, base.r, base.g, base.b, 0.12f * alpha);
        }
        // a slow blink somewhere inside
        float blink = (float) Math.pow(Math.max(0, Math.sin(t * 0.5)), 8);
        // The 8th power of the positive half-sine gives one brief flash per period of 2π / 0.5 ≈
        // 12.6 units of t, and darkness in between.
        sprite(b, glow, cx + 60 * u, cy - 40 * u, 10f * u,
                0.8f, 0.85f, 1f, 0.25f * blink * alpha);
        // EMPTY takes the else branch of drawModules and draws the crates and rotor; any other
        // type that is neither HUMAN nor AI reaches this shell from render as well.
        drawModules(b, glow, cx, cy, u, t, null, Neuron.Type.EMPTY, alpha);
    }
}
