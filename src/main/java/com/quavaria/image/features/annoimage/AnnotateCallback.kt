/*
 * Declares AnnotateCallback as a Tagged<Any> with no members of its own.
 */
package com.quavaria.image.features.annoimage

import com.quavaria.image.core.Tagged

interface AnnotateCallback : Tagged<Any>
