/*
 * Declares an empty class with no members or behaviour.
 */
package com.torvotra.instantprint.ui

class PreloadNextJobBackport {
}
