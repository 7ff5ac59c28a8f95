// Plain stand-in for Fotoapparat's CameraConfiguration, not available here: keeps the chosen settings.
package io.fotoapparat.configuration

import io.fotoapparat.selector.Selector

data class CameraConfiguration(
        val flashMode: Selector? = null,
        val focusMode: Selector? = null,
        val jpegQuality: Selector? = null,
        val antiBandingMode: Selector? = null,
        val sensorSensitivity: Selector? = null,
        val frameProcessor: ((Any) -> Unit)? = null,
        val previewFpsRange: Selector? = null,
        val previewResolution: Selector? = null,
        val pictureResolution: Selector? = null
)
