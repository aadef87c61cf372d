/*
 * Offers an upload hook that ignores deployPath and does nothing.
 */
package kd.bos.dmo.plugin;

public class DmoUploadDataxPlugin {

    public static void uploadPliginFromCus(String deployPath) {
    }
}
