package com.rentanix.classhelper;

/** EventBus event: the app lock (Intellockys) was switched on or off. */
public class IntellockysChangedEvent {
    public final boolean intellockys;

    public IntellockysChangedEvent(boolean intellockys) {
        this.intellockys = intellockys;
    }
}
