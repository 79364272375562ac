/*
 * Smooths dB levels by turning each one into linear energy, running a one-pole filter on it
 * (attackMs while energy rises, releaseMs while it falls) and converting back to dB. Levels that
 * are NaN, infinite or below -70 dB leave the state alone and return the held value. reset clears
 * the state and seed primes it without smoothing.
 */
package com.bravirix.meter;

final class LoudnessIntegrator {
    private double attackMs = 8.0;
    private double releaseMs = 24.0;
    private double gateThresholdDb = -70.0;
    private double energy;
    private boolean primed;

    public LoudnessIntegrator() {
    }

    public final void setAttackMs(double attackMs) {
        this.attackMs = attackMs;
    }

    public final void setReleaseMs(double releaseMs) {
        this.releaseMs = releaseMs;
    }

    public final void reset() {
        this.energy = 0.0;
        this.primed = false;
    }

    public final void seed(double levelDb) {
        if (Double.isInfinite(levelDb) || Double.isNaN(levelDb)) {
            return;
        }
        if (levelDb < this.gateThresholdDb) {
            return;
        }
        // Because of the +0.691 offset, -23 dB becomes energy 10^(-2.2309), and integrate's -0.691
        // + 10·log10 maps that back to exactly -23.
        this.energy = Math.pow(10.0, (levelDb + 0.691) / 10.0);
        this.primed = true;
    }

    public final double integrate(double levelDb, double dt) {
        double energyInput;
        double tau;
        double coeff;
        if (Double.isInfinite(levelDb) || Double.isNaN(levelDb)) {
            return this.primed ? -0.691 + 10.0 * Math.log10(Math.max(this.energy, 1.0E-30)) : Double.NEGATIVE_INFINITY;
        }
        if (levelDb < this.gateThresholdDb) {
            return this.primed ? -0.691 + 10.0 * Math.log10(Math.max(this.energy, 1.0E-30)) : Double.NEGATIVE_INFINITY;
        }
        double thisEnergy = Math.pow(10.0, (levelDb + 0.691) / 10.0);
        if (!this.primed) {
            this.energy = thisEnergy;
            this.primed = true;
        } else {
            // one-pole smoothing in the energy domain, attack when rising and release when falling
            energyInput = this.energy;
            tau = thisEnergy > energyInput ? this.attackMs : this.releaseMs;
            // For example, dt 8 with tau 8 gives coeff 1 - e^-1 ≈ 0.632, moving energy 63% of the
            // way to the input. dt is divided by tau directly, so both must use the same unit. The
            // 1e-3 floor keeps a zero tau from dividing by zero.
            coeff = 1.0 - Math.exp(-dt / Math.max(tau, 1.0E-3));
            this.energy += coeff * (thisEnergy - this.energy);
        }
        energyInput = this.energy;
        // The 1e-30 floor keeps log10 finite when energy has decayed to zero.
        tau = Math.max(energyInput, 1.0E-30);
        return -0.691 + 10.0 * Math.log10(tau);
    }
}
