/*
 * Abstract service base that gives each service its own Core.
 */
package com.seltario.bloomreeflib.core;

import android.app.Service;

public abstract class BaseService extends Service {
    private final Core core = new Core();

    public Core core() {
        return core;
    }
}
