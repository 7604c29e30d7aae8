// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: receives location results from a LocationClient.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    /** Called on the main thread with each result. */
    public abstract void onReceiveLocation(BDLocation location);
}
