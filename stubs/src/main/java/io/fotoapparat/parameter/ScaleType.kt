// Plain stand-in for Fotoapparat's ScaleType, not available here.
package io.fotoapparat.parameter

enum class ScaleType {
    CenterCrop, CenterInside
}
