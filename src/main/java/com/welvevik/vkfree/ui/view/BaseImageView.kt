/*
 * Image view that reads its own styled attributes once, at construction, into a Config holding a
 * placeholder, whether it is enabled, a scale type and a circle crop size.
 */
package com.welvevik.vkfree.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView

import com.welvevik.reader.R

open class BaseImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    // Numbers are attribute indices within R.styleable.BaseImageView
    val config: Config = if (attrs != null) {
        // Merges XML attributes with the default style attribute passed to the constructor.
        val a = context.obtainStyledAttributes(attrs, R.styleable.BaseImageView, defStyleAttr, 0)
        Config(
            placeholderResId = a.getResourceId(1, 0),
            enablePlaceholder = a.getBoolean(2, false),
            imageScaleType = when (a.getInt(0, -1)) {
                // Values other than 0 or 1, including the -1 default for a missing attribute, give
                // a null scale type.
                0 -> ImageView.ScaleType.CENTER_CROP
                1 -> ImageView.ScaleType.FIT_CENTER
                else -> null
            },
            circleCrop = a.getDimensionPixelSize(3, 0)
        ).also {
            // Recycles only after the Config is built, because every value above is read from the
            // array.
            a.recycle()
        }
    } else {
        // Arguments are positional: no placeholder, no scale type, placeholder disabled and zero
        // circle crop.
        Config(0, null, false, 0)
    }

    class Config(
        @DrawableRes val placeholderResId: Int,
        val imageScaleType: ImageView.ScaleType?,
        val enablePlaceholder: Boolean,
        val circleCrop: Int
    )
}
