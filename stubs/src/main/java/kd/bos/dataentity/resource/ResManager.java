/*
 * Stands in for the host platform's resource manager. There are no language packs here, so the
 * default text comes back, whatever the key and project.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
