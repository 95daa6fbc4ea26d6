/*
 * Collects effect parameters through chained setters and hands itself to HapticEffect's
 * package-private constructor, which reads every value back through the getters. Unset fields stay
 * 0 or null. sampleCount is not derived from samples, so callers keep the two in step themselves.
 */
package com.dortara.effect.model;

public class HapticEffectBuilder {
    private int gap;
    private String name;
    private int strength;
    private int duration;
    private int delay;
    private int interval;
    private int fadeTime;
    private int[] samples;
    private int repeatCount;
    private int period;
    private int sampleCount;
    private int attackTime;

    public String getName() {
        return name;
    }

    public int getStrength() {
        return strength;
    }

    public int getDuration() {
        return duration;
    }

    public int getDelay() {
        return delay;
    }

    public int getInterval() {
        return interval;
    }

    public int getAttackTime() {
        return attackTime;
    }

    public int getFadeTime() {
        return fadeTime;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public int[] getSamples() {
        return samples;
    }

    public int getGap() {
        return gap;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getPeriod() {
        return period;
    }

    /**
     * Each call makes a new effect; effects built from one builder share its samples array.
     */
    public HapticEffect build() {
        return new HapticEffect(this);
    }

    public HapticEffectBuilder setStrength(int strength) {
        this.strength = strength;
        return this;
    }

    public HapticEffectBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Stores the reference, not a copy; pair it with setSampleCount, e.g. setSamples(new int[]{10,
     * 20, 30}).setSampleCount(3).
     */
    public HapticEffectBuilder setSamples(int[] samples) {
        this.samples = samples;
        return this;
    }

    public HapticEffectBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public HapticEffectBuilder setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public HapticEffectBuilder setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public HapticEffectBuilder setAttackTime(int attackTime) {
        this.attackTime = attackTime;
        return this;
    }

    public HapticEffectBuilder setFadeTime(int fadeTime) {
        this.fadeTime = fadeTime;
        return this;
    }

    /**
     * Decides how many samples are parcelled; a value above samples.length makes writeToParcel
     * fail.
     */
    public HapticEffectBuilder setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
        return this;
    }

    public HapticEffectBuilder setGap(int gap) {
        this.gap = gap;
        return this;
    }

    public HapticEffectBuilder setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public HapticEffectBuilder setPeriod(int period) {
        this.period = period;
        return this;
    }
}
