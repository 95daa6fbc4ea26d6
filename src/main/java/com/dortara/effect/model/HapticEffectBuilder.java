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

    public static String getName(HapticEffectBuilder builder) {
        return builder.name;
    }

    public static int getStrength(HapticEffectBuilder builder) {
        return builder.strength;
    }

    public static int getDuration(HapticEffectBuilder builder) {
        return builder.duration;
    }

    public static int getDelay(HapticEffectBuilder builder) {
        return builder.delay;
    }

    public static int getInterval(HapticEffectBuilder builder) {
        return builder.interval;
    }

    public static int getAttackTime(HapticEffectBuilder builder) {
        return builder.attackTime;
    }

    public static int getFadeTime(HapticEffectBuilder builder) {
        return builder.fadeTime;
    }

    public static int getSampleCount(HapticEffectBuilder builder) {
        return builder.sampleCount;
    }

    public static int[] getSamples(HapticEffectBuilder builder) {
        return builder.samples;
    }

    public static int getGap(HapticEffectBuilder builder) {
        return builder.gap;
    }

    public static int getRepeatCount(HapticEffectBuilder builder) {
        return builder.repeatCount;
    }

    public static int getPeriod(HapticEffectBuilder builder) {
        return builder.period;
    }

    public HapticEffect build() {
        return new HapticEffect(this, null);
    }

    public HapticEffectBuilder setStrength(int strength) {
        this.strength = strength;
        return this;
    }

    public HapticEffectBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public HapticEffectBuilder setSamples(int[] samples1) {
        samples = samples1;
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
