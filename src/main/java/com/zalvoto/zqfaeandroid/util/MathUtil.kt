/*
 * Finds the largest and smallest values of float and double arrays and clamps a value into a
 * range; the Int and Float versions widen to Double, clamp there and convert back.
 */
package com.zalvoto.zqfaeandroid.util

class MathUtil {

    companion object {

        /**
         * 获取数组的最大值
         */
        fun getMaxValue(array: FloatArray): Float? {
            // An empty array gives null, in this and in the other three min and max functions.
            return array.maxOrNull()
        }

        /**
         * 获取数组的最小值
         */
        fun getMinValue(array: FloatArray): Float? {
            return array.minOrNull()
        }

        /**
         * 获取数组的最大值
         */
        fun getMaxValue(array: DoubleArray): Double? {
            return array.maxOrNull()
        }

        /**
         * 获取数组的最小值
         */
        fun getMinValue(array: DoubleArray): Double? {
            return array.minOrNull()
        }

        /**
         * 数据限幅
         *
         * 注意：返回值可能为 NaN 或者 Infinity
         */
        fun limitValue(value: Int, min: Int, max: Int): Int {
            // Int to Double and back is exact, so limitValue(15, 0, 10) gives 10.
            return limitValue(value.toDouble(), min.toDouble(), max.toDouble()).toInt()
        }
        fun limitValue(value: Float, min: Float, max: Float): Float {
            return limitValue(value.toDouble(), min.toDouble(), max.toDouble()).toFloat()
        }
        fun limitValue(value: Double, min: Double, max: Double): Double {
            // The bounds are not compared with each other: with value 5, min 8 and max 2, the
            // first branch returns 8.
            if (value < min) {
                return min
            } else if (value > max) {
                return max
            }
            // A NaN value fails both comparisons and is returned unchanged.
            return value
        }

    }

}
