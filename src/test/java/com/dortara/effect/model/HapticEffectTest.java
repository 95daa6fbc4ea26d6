/*
 * Round-trips a fully built HapticEffect through an Android Parcel and uses reflection over
 * HapticEffect's instance fields. The checks are that each field is non-null, equals the builder's
 * field of the same name, and comes back unchanged from the parcel. CREATOR's array factory is
 * checked too.
 */
package com.dortara.effect.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HapticEffectTest {
	@Test
	public void anEffectComesBackFromAParcelWithEveryField() throws Exception {
		// The name mixes Japanese and Latin text and the samples hold a negative value and 255, so
		// both string and int-array encoding are exercised with non-default values.
		HapticEffectBuilder builder = new HapticEffectBuilder().setName("衝撃 hit").setStrength(7).setDuration(300)
				.setDelay(20).setInterval(50).setAttackTime(11).setFadeTime(13).setSampleCount(3)
				.setSamples(new int[] { 5, -6, 255 }).setGap(17).setRepeatCount(2).setPeriod(40);
		HapticEffect effect = builder.build();

		Parcel parcel = Parcel.obtain();
		effect.writeToParcel(parcel, 0);
		// Rewinding to position 0 lets createFromParcel read from where writeToParcel started.
		parcel.setDataPosition(0);
		HapticEffect copy = (HapticEffect) HapticEffect.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		int fields = 0;
		for (Field f : HapticEffect.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			// getDeclaredField throws when the builder has no field of that name, so every effect
			// field needs a builder counterpart.
			Field set = HapticEffectBuilder.class.getDeclaredField(f.getName());
			f.setAccessible(true);
			set.setAccessible(true);
			assertNotNull(f.getName(), f.get(effect));
			// deepEquals compares the int arrays element by element rather than by identity.
			assertTrue(f.getName(), Objects.deepEquals(set.get(builder), f.get(effect)));
			assertTrue(f.getName(), Objects.deepEquals(f.get(effect), f.get(copy)));
			fields++;
		}
		// Pins the count of instance fields at twelve, so adding a field to HapticEffect fails
		// here until the builder chain above sets it.
		assertEquals(12, fields);
		assertEquals(5, HapticEffect.CREATOR.newArray(5).length);
		assertTrue(HapticEffect.CREATOR.newArray(1) instanceof HapticEffect[]);
	}
}
