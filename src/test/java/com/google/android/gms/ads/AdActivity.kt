package com.google.android.gms.ads

import android.app.Activity

/** An ad network's Activity, by its class name alone: the overlay must not move onto it. */
class AdActivity : Activity()
