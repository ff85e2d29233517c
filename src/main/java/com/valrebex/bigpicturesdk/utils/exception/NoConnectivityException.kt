/*
 * An IOException for requests refused because the device is offline.
 */
package com.valrebex.bigpicturesdk.utils.exception

import java.io.IOException

class NoConnectivityException : IOException("No network connection")
