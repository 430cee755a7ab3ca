// Stand-in for the BeeFramework library's query class: only the app server's base URL. The server
// is not part of this project; the system property bee.host points it elsewhere.
package com.BeeFramework.model;

public class BeeQuery {
    public static String hostUrl() {
        return System.getProperty("bee.host", "http://localhost:8080/");
    }
}
