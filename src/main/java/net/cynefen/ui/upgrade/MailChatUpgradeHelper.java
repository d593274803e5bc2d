/*
 * Adapts the app to UpgradeManager's helper interface: it supplies the application instance as
 * context and launches activities from MainActivity's static instance.
 */
package net.cynefen.ui.upgrade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.cynefen.MailChatApplication;
import net.cynefen.ares.upgrade.UpgradeManager;
import net.cynefen.ui.activity.MainActivity;

public class MailChatUpgradeHelper implements UpgradeManager.UpgradeHelper {
    @Override
    public void forceStartActivity(Class<?> clazz, Bundle bundle) {
        // When no MainActivity instance is set, the request is dropped without any error.
        if (MainActivity.sInstance != null) {
            Intent intent = new Intent(MainActivity.sInstance, clazz);
            intent.putExtras(bundle);
            MainActivity.sInstance.startActivity(intent);
        }
    }

    @Override
    public Context getAppContext() {
        return MailChatApplication.getInstance();
    }
}
