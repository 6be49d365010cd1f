/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.quavaria.image.core;

class EmptyHolder {
}
