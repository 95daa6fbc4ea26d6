/*
 * Parcelable creator that rebuilds a HapticEffect through its Parcel constructor and allocates
 * HapticEffect arrays of the requested size.
 */
package haptic.playback;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortara.effect.model.HapticEffect;

public class HapticEffectCreator implements Parcelable.Creator<HapticEffect> {
    public HapticEffect createFromParcel(Parcel inputParcel) {
        return new HapticEffect(inputParcel);
    }

    public HapticEffect[] newArray(int size) {
        return new HapticEffect[size];
    }
}
