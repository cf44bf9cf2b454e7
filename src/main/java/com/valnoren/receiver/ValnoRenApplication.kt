/*
 * Application subclass whose onCreate only calls the superclass and adds nothing.
 */
package com.valnoren.receiver

import android.app.Application

class ValnoRenApplication : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
