@file:JvmName("ServerSettingsKt")

package com.vallevik.billscanner.data.settings

/**
 * The mode a home starts on: REAL when [fresh], FAKE otherwise.
 */
fun startingMode(fresh: Boolean): ServerMode =
    if (fresh) ServerMode.REAL else ServerMode.FAKE
