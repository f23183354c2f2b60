/*
 * Two ways to connect: over the local network or the internet.
 */
package com.torvotra.instantprint.ui.screens

enum class ConnectMode { LAN, INTERNET }
