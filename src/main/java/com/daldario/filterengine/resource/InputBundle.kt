package com.daldario.filterengine.resource

import com.daldario.filterengine.texture.TextureInput

/**
 * The graph's resources are TextureInputs.
 */
typealias InputBundle = TextureInput
