// Stand-in for the Unity engine, a host program that is not rebuilt here: the callbacks that the
// engine makes into the activity that hosts it.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents
{
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
