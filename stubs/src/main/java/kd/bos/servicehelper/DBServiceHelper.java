// Stand-in for the host platform's API: id generation.
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

public class DBServiceHelper {

    public static String genStringId() {
        return String.valueOf(DataStore.newId());
    }
}
