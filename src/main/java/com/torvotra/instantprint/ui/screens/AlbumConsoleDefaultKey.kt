package com.torvotra.instantprint.ui.screens

// Default content type for album list items: every item gets null.
internal object AlbumConsoleDefaultKey: Function1<Any?, Any?> {
                  /**
                   * A single null type lets any album reuse any other album's slot.
                   */
                  override fun invoke(item: kotlin.Any?): kotlin.Any? {
                    return null
                  }
                }
