// Plain stand-in for Fotoapparat's selectors, not available here: each names the setting it asks for.
package io.fotoapparat.selector

/**
 * This Selector only holds a name, unlike Fotoapparat, whose selectors are functions that choose
 * among the camera's values.
 */
class Selector(val name: String, val options: List<Selector> = emptyList())

fun back() = Selector("back")
fun front() = Selector("front")
fun off() = Selector("off")
fun auto() = Selector("auto")
fun hz50() = Selector("hz50")
fun hz60() = Selector("hz60")
fun none() = Selector("none")
fun continuousFocusPicture() = Selector("continuousFocusPicture")
fun autoFocus() = Selector("autoFocus")
fun fixed() = Selector("fixed")
fun manualJpegQuality(quality: Int) = Selector("jpegQuality:$quality")
fun lowestSensorSensitivity() = Selector("lowestSensorSensitivity")
fun highestFps() = Selector("highestFps")
fun highestResolution() = Selector("highestResolution")
fun firstAvailable(vararg selectors: Selector) = Selector("firstAvailable", selectors.toList())
