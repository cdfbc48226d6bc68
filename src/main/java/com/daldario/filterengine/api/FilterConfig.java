package com.daldario.filterengine.api;

import android.net.Uri;

/**
 * Describes a filter found for a uri: the uri itself and the default values it brings for the
 * stage's uniforms (the shader.json defaultUniform). Implemented
 * by ShaderImageSource (shader.json graphs), UriImageData (.png lookup tables) and FilterSource
 * (.btr packages); GraphSettings reads the values.
 */
public interface FilterConfig {
    Uri getSourceUri();

    Float getTotalGestureScale();

    Float getCurrentGestureScale();

    float[] getCurrentGesturePosition();

    float[] getTotalGesturePosition();

    float[] getCursorPosition();
}
