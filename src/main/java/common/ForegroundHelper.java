/*
 * Puts a service into the foreground with the given notification under id 17, typed as a location
 * service; RecordingServiceTest checks for that id.
 */
package common;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundHelper {

    public static void startForeground(Service service, Notification notification) {
        // SDK 29 and later: the recording service runs in the foreground as a location service.
        service.startForeground(17, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
