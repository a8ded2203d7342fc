/*
 * Listener for a tween's start, each new value with the time remaining, and its finish.
 */
package com.ixdalia.SlideOnDesk;

interface TweenCallback {
    public void onTweenStarted();
    public void onTweenValueChanged(float newValue, float remainedTime);
    public void onTweenFinished();
}
