/*
 * Reads details of the host app and device from an Android Context: the app's version name, the
 * carrier name, the active network's transports as lowercase labels, and string meta-data from the
 * manifest. Each method accepts a null Context and then returns null or an empty list without
 * querying the system. Code paths split on SDK level, using the newer PackageManager flag objects
 * and ConnectivityManager APIs where they exist and the deprecated ones otherwise. Several
 * failures are caught and sent to RemoteLogger under the "Command" tag, with null or an empty list
 * returned in their place.
 */
package app.frame

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager

/**
 * App, carrier and network details of the host device.
 */
internal object DeviceInfo {
    fun getVersionName(context: Context?): String? {
        if (context == null) {
            return null
        }
        val packageManager = context.packageManager ?: return null
        // From API 33 getPackageInfo takes a PackageInfoFlags object and the int overload is
        // deprecated. Flags of 0 request no extra package data, which is enough for versionName.
        val packageInfo =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0),
              )
          } else {
              @Suppress("DEPRECATION")
              packageManager.getPackageInfo(context.packageName, 0)
          }
        // versionName can itself be null when the manifest declares none.
        return packageInfo.versionName
    }

    fun getCarrierName(context: Context?): String? {
        if (context == null) {
            return null
        }
        // Any exception from the service lookup, the cast or the query is logged and turned into
        // null.
        return try {
            val telephonyManager =
              context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.networkOperatorName
        } catch (exception: Exception) {
            RemoteLogger.error("Command", "error while calling getCarrierName", exception)
            null
        }
    }

    fun getActiveNetworkTypes(context: Context?): List<String> {
        if (context == null) {
            return emptyList()
        }
        // ConnectivityManager queries need this permission, so checking it first gives an empty
        // list instead of a SecurityException.
        val permission = "android.permission.ACCESS_NETWORK_STATE"
        // checkSelfPermission exists on Context only from API 23, so older releases ask
        // PackageManager about this package instead.
        val granted =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
          } else {
              context.packageManager.checkPermission(permission, context.packageName) ==
                PackageManager.PERMISSION_GRANTED
          }
        if (!granted) {
            return emptyList()
        }
        return try {
            val connectivityManager =
              context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When no capabilities come back, as when there is no active network, the result
                // is an empty list.
                val capabilities =
                  connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    ?: return emptyList()
                // A network can report several transports, so labels accumulate in this fixed
                // order; a VPN over Wi-Fi, for example, gives ["wifi", "vpn"].
                buildList {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        add("cellular")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        add("wifi")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                        add("bluetooth")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) {
                        add("usb")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                        add("lowpan")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        add("vpn")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                        add("wifi_aware")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        add("ethernet")
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                val networkInfo = connectivityManager.activeNetworkInfo ?: return emptyList()
                // Before API 23 only one legacy type is known, and any type not listed here maps
                // to null, which leaves the list empty.
                val type =
                  when (networkInfo.type) {
                      ConnectivityManager.TYPE_MOBILE -> "cellular"
                      ConnectivityManager.TYPE_WIFI -> "wifi"
                      ConnectivityManager.TYPE_WIMAX -> "wimax"
                      ConnectivityManager.TYPE_BLUETOOTH -> "bluetooth"
                      ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                      ConnectivityManager.TYPE_VPN -> "vpn"
                      else -> null
                  }
                listOfNotNull(type)
            }
        } catch (exception: Exception) {
            RemoteLogger.error("Command", "error while calling getNetworkInfo", exception)
            emptyList()
        }
    }

    /**
     * GET_META_DATA is requested because without it ApplicationInfo.metaData is not populated.
     */
    fun getMetaDataString(context: Context?, key: String): String? {
        if (context == null) {
            return null
        }
        val applicationInfo =
          try {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                  context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.ApplicationInfoFlags.of(
                      PackageManager.GET_META_DATA.toLong(),
                    ),
                  )
              } else {
                  @Suppress("DEPRECATION")
                  context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA,
                  )
              }
          } catch (exception: PackageManager.NameNotFoundException) {
              RemoteLogger.error("Command", "error while reading meta-data $key", exception)
              null
          }
        // Null when the package lookup failed, the manifest has no meta-data, or the key is
        // missing or not a String.
        return applicationInfo?.metaData?.getString(key)
    }
}
