/*
 * The four screen corners where the float button may start.
 */
package com.kwai.opensdk;

/**
 * Where the float button first appears.
 */
public enum FloatViewInitLocation {
    LEFT_TOP,
    RIGHT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM
}
