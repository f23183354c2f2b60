package com.torvotra.instantprint.data.repository

/**
 * 未找到异常
 */
class NotFoundException(message: String) : Exception(message)
