/*
 * Entry point to the library helpers. dp and db go through getInstance accessors, and db always
 * passes the same fixed arguments. Each of the other six methods builds a new helper object on
 * every call, so any state one of them holds is not seen through the next call.
 */
package com.seltario.bloomreeflib.core;

import com.seltario.bloomreeflib.singleton.DataPoolHelper;
import com.seltario.bloomreeflib.singleton.DatabaseHelper;
import com.seltario.bloomreeflib.utils.AsyncTaskHelper;
import com.seltario.bloomreeflib.utils.ConnectionDetector;
import com.seltario.bloomreeflib.utils.CryptoHelper;
import com.seltario.bloomreeflib.utils.CustomHelper;
import com.seltario.bloomreeflib.utils.MultimediaLoader;

public class Core {
    public DataPoolHelper dp() {
        return DataPoolHelper.getInstance();
    }

    public DatabaseHelper db() {
        return DatabaseHelper.getInstance(0, "", "");
    }

    public CustomHelper helper() {
        return new CustomHelper();
    }

    public Presenter present() {
        return new Presenter();
    }

    public ConnectionDetector cd() {
        return new ConnectionDetector();
    }

    public AsyncTaskHelper exec() {
        return new AsyncTaskHelper();
    }

    public CryptoHelper crypto() {
        return new CryptoHelper();
    }

    public MultimediaLoader multimedia() {
        return new MultimediaLoader();
    }
}
