package com.torvotra.instantprint.data.camera.ftp

/**
 * Covers login, data-channel setup, transfer, navigation and file-management commands.
 */
private val KEY_FTP_COMMANDS = setOf(
    "USER", "PASS", "PASV", "EPSV", "PORT", "EPRT",
    "LIST", "MLSD", "NLST", "STOR", "STOU", "APPE", "RETR",
    "CWD", "PWD", "CDUP", "SIZE", "TYPE",
    "RNFR", "RNTO", "DELE", "MKD", "RMD",
    "REST", "ABOR", "QUIT",
)
