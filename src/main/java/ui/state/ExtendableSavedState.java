/*
 * Parcelable saved state that carries whatever its superclass reads and writes, plus named Bundles
 * in states. writeToParcel writes the superclass data, the entry count, a key array, then a Bundle
 * array. The private constructor reads them back in that same order, so the two must change
 * together.
 */
package ui.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import o.g_2;

public class ExtendableSavedState extends k0.a_2 {
  /**
   * The class-loader variant passes its loader to the superclass constructor; the plain variant
   * passes null.
   */
  public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
      new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel in) {
          return new ExtendableSavedState(in, null);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
          return new ExtendableSavedState(in, loader);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
          return new ExtendableSavedState[size];
        }
      };
  public final g_2<String, Bundle> states;

  private ExtendableSavedState(Parcel in, ClassLoader loader) {
    super(in, loader);
    // The count is read first because readStringArray and readTypedArray fill arrays whose length
    // must match what was written.
    int N = in.readInt();
    String[] keys = new String[N];
    in.readStringArray(keys);
    Bundle[] bundles = new Bundle[N];
    in.readTypedArray(bundles, Bundle.CREATOR);
    states = new g_2<>(N);
    for (int i = 0; i < N; i++) {
      states.put(keys[i], bundles[i]);
    }
  }

  public ExtendableSavedState(Parcelable superState) {
    super(superState);
    states = new g_2<>();
  }

  @Override
  public String toString() {
    return "ExtendableSavedState{"
        + Integer.toHexString(System.identityHashCode(this))
        + " states="
        + states
        + "}";
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    // The entry count must be written before either array, because the constructor sizes both
    // arrays from it.
    final int N = states.size();
    out.writeInt(N);
    String[] keys = new String[N];
    Bundle[] bundles = new Bundle[N];
    for (int i = 0; i < N; i++) {
      keys[i] = states.i(i);
      bundles[i] = states.m(i);
    }
    out.writeStringArray(keys);
    out.writeTypedArray(bundles, 0);
  }
}
