/*
 * Declares the operations an emulator backend accepts: LED, tone, icon and text output, setters
 * for tilt, shake, buttons, temperature, light level and RGB entries, JSON command dispatch and
 * reset.
 */
package com.rentanix.classhelper.emulator.api;

public interface EmulatorApi {
    void setLed(int x, int y, boolean on);

    void clear();

    void playTone(int freq, int duration);

    void showIcon(String iconName);

    void scrollText(String text);

    void setTilt(float x, float y, float z);

    void triggerShake();

    void setButtonState(String button, boolean pressed);

    void setTemperature(float celsius);

    void setLightLevel(float level);

    void setRgb(int index, int red, int green, int blue);

    void dispatchJson(String commandJson);

    void reset();
}
