// A plain stand-in for the ad SDK (com.bytedance.sdk.openadsdk), written for this project.
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    int VERTICAL = 1;
}
