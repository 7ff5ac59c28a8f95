/*
 * Carries a switch view's saved settings through instance-state save and restore by keeping a
 * string-to-integer map next to the parent's saved state. writeToParcel writes the parent state
 * and then the map, and the Parcel constructor, which CREATOR calls, reads them back in that same
 * order.
 */
package com.zalvoto.zqfaeandroid.component.view.switchbutton;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

import java.util.HashMap;

public class ButtonSaveState extends Preference.BaseSavedState {
    public HashMap stateInfo;

    public ButtonSaveState(Parcelable source, HashMap<String, Integer> info) {
        super(source);
        stateInfo = info;
    }

    public ButtonSaveState(Parcel in) {
        super(in);
        stateInfo = in.readHashMap(null);
    }

    public static final Parcelable.Creator<ButtonSaveState> CREATOR = new Parcelable.Creator<ButtonSaveState>() {
        @Override
        public ButtonSaveState createFromParcel(Parcel source) {
            return new ButtonSaveState(source);
        }

        @Override
        public ButtonSaveState[] newArray(int size) {
            return new ButtonSaveState[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeMap(stateInfo);
    }
}
