package com.torvotra.instantprint.ui.screens

enum class AgreementTarget { USER_AGREEMENT, PRIVACY_POLICY }
