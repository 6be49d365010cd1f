/*
 * Holds mutable integer left, right, top and bottom edges of a shape's extent.
 */
package com.quavaria.image.features.annoimage.shape

data class ShapeRange(var left: Int, var right: Int, var top: Int, var bottom: Int)
