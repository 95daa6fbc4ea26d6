/*
 * Carries the parameters of one haptic effect, filled either from a HapticEffectBuilder or from a
 * Parcel. writeToParcel and the Parcel constructor must keep the same order: name, strength,
 * duration, delay, interval, attackTime, fadeTime, sampleCount, then sampleCount sample ints, then
 * gap, repeatCount, period. Changing one side without the other shifts every later field.
 */
package com.dortara.effect.model;

import haptic.playback.HapticEffectCreator;

import android.os.Parcel;
import android.os.Parcelable;

public class HapticEffect implements Parcelable {
    public static final Parcelable.Creator CREATOR = new HapticEffectCreator();
    private int attackTime;
    private int fadeTime;
    private int delay;
    private int period;
    private int duration;
    private int sampleCount;
    private int repeatCount;
    private int gap;
    private String name;
    private int interval;
    private int[] samples;
    private int strength;

    public HapticEffect() {

    }

    /**
     * Keeps the builder's samples array itself, so later changes to that array show through in
     * this effect.
     */
    HapticEffect(HapticEffectBuilder dataBuilder) {
        name = dataBuilder.getName();
        strength = dataBuilder.getStrength();
        duration = dataBuilder.getDuration();
        delay = dataBuilder.getDelay();
        interval = dataBuilder.getInterval();
        attackTime = dataBuilder.getAttackTime();
        fadeTime = dataBuilder.getFadeTime();
        sampleCount = dataBuilder.getSampleCount();
        samples = dataBuilder.getSamples();
        gap = dataBuilder.getGap();
        repeatCount = dataBuilder.getRepeatCount();
        period = dataBuilder.getPeriod();
    }

    /**
     * The array is sized from the sampleCount just read, so samples always holds exactly
     * sampleCount ints after unparcelling.
     */
    public HapticEffect(Parcel inputParcel) {
        name = inputParcel.readString();
        strength = inputParcel.readInt();
        duration = inputParcel.readInt();
        delay = inputParcel.readInt();
        interval = inputParcel.readInt();
        attackTime = inputParcel.readInt();
        fadeTime = inputParcel.readInt();
        sampleCount = inputParcel.readInt();
        samples = new int[sampleCount];
        for(int i = 0; i < sampleCount; i++) {
            samples[i] = inputParcel.readInt();
        }

        gap = inputParcel.readInt();
        repeatCount = inputParcel.readInt();
        period = inputParcel.readInt();
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getPeriod() {
        return period;
    }

    public int getFadeTime() {
        return fadeTime;
    }

    public int getAttackTime() {
        return attackTime;
    }

    /**
     * 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel outputParcel, int flags) {
        outputParcel.writeString(name);
        outputParcel.writeInt(strength);
        outputParcel.writeInt(duration);
        outputParcel.writeInt(delay);
        outputParcel.writeInt(interval);
        outputParcel.writeInt(attackTime);
        outputParcel.writeInt(fadeTime);
        outputParcel.writeInt(sampleCount);
        // Writes sampleCount entries, so samples must be non-null and at least that long whenever
        // sampleCount is above zero; an effect from the no-argument constructor writes none.
        for(int i = 0; i < sampleCount; i++) {
            outputParcel.writeInt(samples[i]);
        }

        outputParcel.writeInt(gap);
        outputParcel.writeInt(repeatCount);
        outputParcel.writeInt(period);
    }
}
