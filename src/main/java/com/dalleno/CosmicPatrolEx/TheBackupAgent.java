/*
 * Android backup agent that backs up and restores the shared preferences file named by
 * BattleConstants.prefsName. onCreate registers a SharedPreferencesBackupHelper under the key
 * prefs, and the backup and restore callbacks let the helper framework do all the work before each
 * logs one info line.
 */
package com.dalleno.CosmicPatrolEx;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dalleno.CosmicPatrol.BattleConstants;

import java.io.IOException;

public class TheBackupAgent extends BackupAgentHelper {
    static final String prefsName = BattleConstants.prefsName;

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper =
                new SharedPreferencesBackupHelper(this, prefsName);
        // Restore data is routed to helpers by this key, so it has to match the key used when the
        // data was backed up.
        addHelper("prefs", helper);
    }

    @Override
    public void onRestore(BackupDataInput dataInput, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        super.onRestore(dataInput, appVersionCode, newState);
        Log.i("TheBackupAgent", "Restore from GglCloud");
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
        Log.i("TheBackupAgent", "Backup to GglCloud");
    }
}
