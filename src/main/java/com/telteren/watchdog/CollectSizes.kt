package com.telteren.watchdog

// Coleta os dados de armazenamento dos pacotes que os têm
fun collectSizes(pkgs: Collection<String>, scanner: SecurityScanner): Map<String, AppStorage> =
    pkgs.mapNotNull { p -> scanner.storageOf(p)?.let { p to it } }.toMap()
