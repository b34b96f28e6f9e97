// Stand-in for the uni-app host SDK's app hook interface, which no registry serves: called members only.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
