// Stand-in for the uni-app host SDK's module base class, which no registry serves: empty, as nothing calls its members.
package io.dcloud.feature.uniapp.common;

public class UniModule {
}
