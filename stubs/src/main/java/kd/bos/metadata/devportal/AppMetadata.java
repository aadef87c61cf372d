/*
 * Stands in for the host platform's AppMetadata: an app's id, number and app element (its DB route).
 */
package kd.bos.metadata.devportal;

public class AppMetadata {

    private final String id;
    private final String number;
    private final AppElement appElement;

    public AppMetadata(String id, String number, String dbRoute) {
        this.id = id;
        this.number = number;
        this.appElement = new AppElement(dbRoute);
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public AppElement getAppElement() {
        return appElement;
    }

    /** The app element of the metadata; here only its DB route key. */
    public static class AppElement {

        private final String dbRoute;

        AppElement(String dbRoute) {
            this.dbRoute = dbRoute;
        }

        public String getDbRoute() {
            return dbRoute;
        }
    }
}
