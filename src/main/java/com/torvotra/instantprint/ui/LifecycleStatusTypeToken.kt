/*
 * Gson type token for deserializing JSON into a list of string-keyed maps.
 */
package com.torvotra.instantprint.ui

import com.google.gson.reflect.TypeToken

class LifecycleStatusTypeToken : TypeToken<List<Map<String, Any>>>()
