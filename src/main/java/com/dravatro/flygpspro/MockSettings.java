/*
 * Carries the settings as one serializable intent extra. MainActivity fills the public fields from
 * its preferences, and FakeGpsService reads them once per start command. A change made while
 * mocking takes effect only with the next start.
 */
package com.dravatro.flygpspro;

import java.io.Serializable;

/**
 * What MainActivity hands FakeGpsService under "location_settings": the chosen point and the
 * preferences that steer the mocking.
 */
public class MockSettings implements Serializable {
    /** auto_walk: wander around the point. */
    public boolean autoWalk;
    /**
     * The chosen point in degrees. It becomes both the centre and the first mocked point.
     */
    public double latitude;
    public double longitude;
    /** show_overlay: the floating stop button. */
    public boolean showOverlay;
    /** fake_option: 0 GPS only, 1 GPS and network. */
    public int fakeOption;
    /** param_x and param_y: where the floating button stands. */
    public int overlayX;
    public int overlayY;
    /** Metres that auto_walk stays within. */
    public int radius;
    /** Metres moved each tick. */
    public int moveDistance;
    /** Milliseconds between ticks. */
    public long loopTime;
    /** fake_security_mode: approach a new point step by step. */
    public boolean fakeSecurityMode;
}
