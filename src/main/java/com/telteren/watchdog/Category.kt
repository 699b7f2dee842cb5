/*
 * A plain three-value enum with no extra data or behaviour.
 */
package com.telteren.watchdog

enum class Category { DEVICE, APPS, CERTS }
