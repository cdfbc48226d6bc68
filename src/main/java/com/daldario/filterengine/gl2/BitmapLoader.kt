/*
 * Decodes images with BitmapFactory from a file path, from a path resolved against a base folder,
 * or from application assets. File loads upload the bitmap into a new BitmapTexture; asset loads
 * return the bare Bitmap.
 */
package com.daldario.filterengine.gl2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.daldario.filterengine.EngineConfig
import com.daldario.filterengine.texture.BitmapTexture

internal object BitmapLoader {

    fun loadFromFile(path: String, mipmapEnabled: Boolean): BitmapTexture {
        val bitmap = BitmapFactory.decodeFile(path)
        return BitmapTexture(true, mipmapEnabled).also {
            it.upload(bitmap)
        }
    }

    fun loadFromFolder(baseFolder: String, path: String, mipmapEnabled: Boolean): BitmapTexture {
        val realPath = PathResolver.resolvePath(baseFolder, path)
        return loadFromFile(realPath, mipmapEnabled)
    }

    fun loadAsset(path: String): Bitmap {
        // use closes the asset stream once decoding returns.
        return EngineConfig.application.assets.open(path).use {
            BitmapFactory.decodeStream(it)
        }
    }
}
