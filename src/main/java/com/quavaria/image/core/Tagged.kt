/*
 * Declares Tagged, an empty generic interface with no members.
 */
package com.quavaria.image.core

interface Tagged<T>{}
