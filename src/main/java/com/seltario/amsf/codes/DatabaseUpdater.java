package com.seltario.amsf.codes;

import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.utils.LOG;

// Brings the local database up to what the sync needs before each run: the fixed provinces and
// regencies the app holds (Provinces, Regencies) are seeded once per database, when the table is
// still empty (a fresh copy of the shipped database). False when the update fails; the sync is
// then skipped.
public class DatabaseUpdater {
    private Core core = new Core();

    public boolean executeDatabaseUpdate() {
        try {
            if (core.db().getOneField("select count(*) from SA_Provinces") == 0)
                new Provinces().execute();
            if (core.db().getOneField("select count(*) from SA_Regencies") == 0)
                new Regencies().execute();
            return true;
        } catch (Exception e) {
            LOG.saveLOG(e);
            return false;
        }
    }
}
