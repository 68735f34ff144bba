// Stand-in for the Webtrekk analytics SDK (an outside service), not the real SDK.
// It has only the members the app uses, and they do nothing.
package com.webtrekk.webtrekksdk;

import android.app.Application;

public class Webtrekk {
    private static final Webtrekk INSTANCE = new Webtrekk();

    public static Webtrekk getInstance() {
        return INSTANCE;
    }

    public void initWebtrekk(Application app) {
    }
}
