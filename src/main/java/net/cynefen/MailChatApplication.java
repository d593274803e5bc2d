package net.cynefen;

import com.alibaba.android.arouter.launcher.ARouter;
import com.net.eyou.contactdata.business.ContactManager;

import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.gesture.GesturePasswordManager;
import net.cynefen.ares.framework.preferences.GlobalPreferences;

/**
 * The application that the manifest names. It assigns the shared instance before anything reads
 * it, opens MMKV through the framework's onCreate, then runs the set-ups of each part.
 */
public class MailChatApplication extends net.cynefen.ares.framework.MailChatApplication {

    private boolean mInited;

    @Override
    public void onCreate() {
        sInstance = this;
        super.onCreate();
        GlobalPreferences.init(this);
        ARouter.init(this);
        GesturePasswordManager.getInstance().startWatch(this);
        ContactManager.init(this);
        BaseContactManager.setContactManagerGetter(new BaseContactManager.ContactManagerGetter() {
            @Override
            public BaseContactManager getContactManager() {
                return ContactManager.getInstance();
            }
        });
        mInited = true;
    }

    @Override
    public boolean initedComplete() {
        return mInited;
    }
}
