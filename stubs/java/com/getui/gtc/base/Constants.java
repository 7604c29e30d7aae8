// Stand-in for the Getui SDK (com.getui.gtc), which no registry serves: SDK settings, here the address BI data is uploaded to.
package com.getui.gtc.base;

public class Constants {

    /** BI upload address; assignable. */
    public static String BI_UPLOAD_URL = "http://bi.getui.example/upload";
}
